package com.bosch.ebike.app.util;

import android.content.Context;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.PreferenceStorage;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;

/**
 * Init Crashlytics if the user agrees to send crash reports.
 */
public class CrashlyticsInitializer {
    private static final String TAG = "c";

    /**
     * Stores the configuration. May initialize crashlytics.
     * @param context context
     * @param enabled true if crashlytics should be enabled
     */
    public static void setCrashReportingEnabled(Context context, boolean enabled) {
        // The preference is stored before init runs, because initCrashlytics reads it again.
        PreferenceStorage.setCrashReportAllowed(context, enabled);
        initCrashlytics(context);
    }

    /**
     * Custom Crashlytics init. Installs the {@link CrashExceptionHandler} only if it is not already the default
     * UncaughtExceptionHandler.
     * @param context context
     */
    public static void initCrashlytics(final Context context) {
        // When reporting is off, Fabric is never started; CrashExceptionHandler still needs an
        // install from elsewhere for that case.
        if (PreferenceStorage.isCrashReportAllowed(context)) {
            CrashlyticsCore core = new CrashlyticsCore.Builder()
                    .disabled(false)
                    .build();

            Fabric.with(new Fabric.Builder(context)
                    .kits(new Crashlytics.Builder()
                            .core(core)
                            .build())
                    .initializationCallback(new InitializationCallback<Fabric>() {
                        @Override
                        public void success(Fabric fabric) {
                            // The instanceof check keeps a repeated init from wrapping the handler
                            // inside itself, which would make the default handler point back to a
                            // CrashExceptionHandler.
                            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler)) {
                                Thread.setDefaultUncaughtExceptionHandler(new CrashExceptionHandler(context));
                            }
                        }

                        @Override
                        public void failure(Exception e) {
                            AppLog.debug(TAG, "Init custom Crashlytics failure (exception: " + e.getMessage() + ")");
                        }
                    })
                    .build());
        }
    }
}
