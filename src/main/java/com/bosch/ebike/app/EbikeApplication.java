package com.bosch.ebike.app;

import android.app.Application;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.map.MapSdk;
import com.bosch.ebike.app.common.util.PreferenceStorage;

/**
 * The program's start: sets the backend's default address from the app's settings, creates the
 * services and starts the map SDK.
 */
public class EbikeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceStorage.setDefaultRestUrl(this, getString(R.string.default_rest_url));
        AppServices.getInstance().initialize(this, getString(R.string.client_id), false);
        MapSdk.initialize(this);
    }
}
