/*
 * Sets up the BUI 330 module when the app is created. It initializes Bui330Manager with the
 * application context and then registers three parts: the manager's handler with the settings
 * store, a device screen setup, and a label handler. The last two are registered under the key
 * BUI_3XX, the same name BUI330Device.getDeviceName returns.
 */
package com.bosch.ebike.app.bui330;

import android.content.Context;
import android.support.annotation.Keep;

import com.bosch.ebike.app.bui330.labels.LabelStrings;
import com.bosch.ebike.app.bui330.device.KioxDeviceSetup;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.OnCreateListener;

/**
 * Initializes BUI 330 components.
 */
@Keep
public class BUI330ModuleLoader implements OnCreateListener {

    @Override
    public void onCreate(Context appContext) {
        // This runs before the registrations because initBUI330Manager reads the handler through
        // Bui330Manager.getInstance.
        Bui330Manager.init(appContext);

        initBUI330Manager();
        initUiController();
        initAnalyticsController();
    }

    /**
     * Register the BUI 330 handler.
     */
    private void initBUI330Manager() {
        Bui330Handler bui330Handler = Bui330Manager.getInstance().getHandler();
        AppServices.getInstance().getSettingsStore().registerHandler(bui330Handler);
    }

    /**
     * Register the UI controller for this device.
     */
    private void initUiController() {
        final KioxDeviceSetup uiController = new KioxDeviceSetup();
        AppServices.getInstance().registerDeviceScreen("BUI_3XX", uiController);
    }

    private void initAnalyticsController() {
        final LabelStrings analyticsTracker = new LabelStrings();
        AppServices.getInstance().registerDeviceHandler("BUI_3XX", analyticsTracker);
    }
}
