package com.bosch.ebike.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bosch.ebike.R;
import com.bosch.ebike.app.bui330.BUI330ModuleLoader;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.location.BluetoothEnabledState;
import com.bosch.ebike.app.common.map.MapSdk;
import com.bosch.ebike.app.common.receiver.BluetoothStateReceiver;
import com.bosch.ebike.app.common.receiver.ConnectivityReceiver;
import com.bosch.ebike.app.common.util.PreferenceStorage;
import com.bosch.ebike.app.nyon.NyonModuleLoader;

/**
 * The program's start: sets the backend's default address from the app's settings, creates the
 * services, starts the map SDK and the BUI330 and Nyon display modules, registers the connectivity
 * and Bluetooth state receivers, and tells the services
 * when the app enters or leaves the foreground (the event PeriodicSyncScheduler listens to).
 */
public class EbikeApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Count of activities between onStart and onStop; it starts at 0 because Application.onCreate
     * runs before any activity starts.
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceStorage.setDefaultRestUrl(this, getString(R.string.default_rest_url));
        AppServices.getInstance().initialize(this, getString(R.string.client_id), false);
        MapSdk.initialize(this);
        new BUI330ModuleLoader().onCreate(this);
        new NyonModuleLoader().onCreate(this);
        ConnectivityReceiver.register(this);
        BluetoothStateReceiver.register(this);
        // Registered last, after every service is set up, so the first onActivityStarted already
        // finds the event bus in place.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment: only the change from 0 to 1 posts true. When one activity opens another,
        // the new one starts before the old one stops, so the count stays above 0 and nothing is
        // posted.
        if (startedActivities++ == 0) {
            AppServices.getInstance().getEventBus().post(new BluetoothEnabledState(true));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement: posts false only when the last started activity stops.
        if (--startedActivities == 0) {
            AppServices.getInstance().getEventBus().post(new BluetoothEnabledState(false));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
