package com.bosch.ebike.app.util;

import android.content.Context;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.PreferenceStorage;

/**
 * If the user doesn't want to send the crash report he has disabled this type of logging. This means
 * we need to handle the crash and map it to a regular shut down.
 */
public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "d";
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public CrashExceptionHandler(Context context) {
        this.context = context;
        // The handler in place at construction is kept, which after Fabric init is expected to be
        // Crashlytics', and receives crashes when reporting is allowed.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The setting is read at crash time, so a change made after install still applies.
        if (!PreferenceStorage.isCrashReportAllowed(context)) {
            AppLog.error(TAG, "Crash occurred (not sent due to user setting)", e);
            // Exits without calling the stored handler, so no report is sent.
            System.exit(1);
        } else {
            AppLog.debug(TAG, "Crash occurred (handled by default UncaughtExceptionHandler)");
            defaultHandler.uncaughtException(t, e);
        }
    }
}
