// Stand-in for Crashlytics' CrashlyticsCore (not served by any registry): the crash-recording kit; when not disabled it logs uncaught crashes before the previous handler.
package com.crashlytics.android.core;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    private final boolean disabled;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    protected void onInitialize(Context context) {
        if (disabled) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Only logs the crash and then hands it to the previous handler, unlike Crashlytics, which
        // also saves a crash report and sends it to its servers.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Log.e("CrashlyticsCore", "Crash report for thread " + thread.getName(), error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
