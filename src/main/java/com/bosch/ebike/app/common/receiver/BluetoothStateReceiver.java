package com.bosch.ebike.app.common.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bosch.ebike.app.common.receiver.event.BluetoothStateChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Publishes the Bluetooth adapter's state changes on the default EventBus as
 * BluetoothStateChangedEvent.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    /**
     * Registers receiver for the Bluetooth state event of the device.
     */
    public static void register(Context context) {
        // Creates a new receiver on each call and never unregisters it. Calling this twice posts
        // every state change twice.
        context.registerReceiver(new BluetoothStateReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives BluetoothAdapter.ERROR, so subscribers can get that value as well
        // as the STATE_* values.
        EventBus.getDefault().post(new BluetoothStateChangedEvent(
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)));
    }
}
