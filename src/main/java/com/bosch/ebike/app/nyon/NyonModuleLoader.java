/*
 * On app creation, sets up Joda time and then NyonManager, and registers the Bluetooth controller
 * as a settings handler. It then registers the Nyon screen plugin and the device-add handler under
 * the key "BUI_27X", which is the value NyonDevice.getDeviceName returns. @Keep stops code
 * shrinking from removing or renaming the class.
 */
package com.bosch.ebike.app.nyon;

import android.content.Context;
import android.support.annotation.Keep;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.OnCreateListener;
import com.bosch.ebike.app.nyon.deviceadd.DeviceAddStrings;
import com.bosch.ebike.app.nyon.ui.NyonDevicePlugin;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * Module Loader for Nyon.
 */
@Keep
public class NyonModuleLoader implements OnCreateListener {

    @Override
    public void onCreate(Context context) {
        // JodaTimeAndroid must run before NyonManager.init, which builds the Nyon API
        // components.
        JodaTimeAndroid.init(context);

        AppServices serviceProvider = AppServices.getInstance();

        NyonManager.init(context);
        // This is valid only after the init call above; before it, null would be registered.
        BluetoothNyonManager nyonController = NyonManager.getInstance().getNyonController();
        serviceProvider.getSettingsStore().registerHandler(nyonController);

        // The screen plugin and the device handler must use the same key.
        serviceProvider.registerDeviceScreen("BUI_27X", new NyonDevicePlugin());

        serviceProvider.registerDeviceHandler("BUI_27X", new DeviceAddStrings());
    }
}
