// Stand-in for Crashlytics (not served by any registry): the kit that bundles CrashlyticsCore, which does the crash recording.
package com.crashlytics.android;

import android.content.Context;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

import java.util.Collections;
import java.util.List;

public class Crashlytics extends Kit {
    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** Nothing of its own to start: the bundled core records the crashes. */
    @Override
    protected void onInitialize(Context context) {
    }

    @Override
    protected List<Kit> getKits() {
        // Just the core; the real kit also bundles Answers, Beta.
        return Collections.singletonList(core);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
