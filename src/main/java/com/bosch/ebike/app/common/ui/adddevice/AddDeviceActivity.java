package com.bosch.ebike.app.common.ui.adddevice;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * The screen that adds a device, or troubleshoots the connection to the selected one.
 */
public class AddDeviceActivity extends AppCompatActivity {

    static final String EXTRA_MODE = "mode";
    static final String EXTRA_DEVICE_TYPE = "device_type";

    public enum Mode { ADD_DEVICE, TROUBLESHOOT_SELECTED_DEVICE }

    public static Intent createIntent(Context context, Mode mode, String deviceType) {
        return new Intent(context, AddDeviceActivity.class)
                .putExtra(EXTRA_MODE, mode.name())
                .putExtra(EXTRA_DEVICE_TYPE, deviceType);
    }
}
