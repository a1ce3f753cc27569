/*
 * Turns the system connectivity-change broadcast into a sticky ConnectivityChangedEvent on the
 * default EventBus, so subscribers that register later still receive the latest state.
 */
package com.bosch.ebike.app.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.bosch.ebike.app.common.receiver.event.ConnectivityChangedEvent;

import org.greenrobot.eventbus.EventBus;

public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = "a";

    /**
     * Registers receiver for the connectivity event of the device.
     */
    public static void register(Context context) {
        // Each call registers a fresh receiver on the given context, so calling it twice delivers
        // every broadcast twice.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        context.registerReceiver(receiver, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        // A missing extra reads as false, so the event then reports connected.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (noConnectivity)
            EventBus.getDefault().postSticky(new ConnectivityChangedEvent(false));
        else
            EventBus.getDefault().postSticky(new ConnectivityChangedEvent(true));
    }
}
