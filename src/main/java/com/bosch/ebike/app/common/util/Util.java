package com.bosch.ebike.app.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

/**
 * Device identity helpers.
 */
public final class Util {

    private Util() {
    }

    /**
     * @return the Android device id (Settings.Secure.ANDROID_ID) of this phone
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidDeviceId(Context context) {
        // Since Android 8 this value differs per app signing key and user, and it changes after a
        // factory reset.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
