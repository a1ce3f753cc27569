// Stand-in for Fabric (not served by any registry): starts the given kits and reports to the callback on the main looper.
package io.fabric.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fabric here keeps the first instance passed to with() and, on the main looper, starts each kit's
 * bundled kits before the kit itself, stopping at the first RuntimeException; real Fabric starts
 * kits on background threads.
 */
public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final List<Kit> kits;
    private final InitializationCallback<Fabric> callback;

    private Fabric(Context context, List<Kit> kits, InitializationCallback<Fabric> callback) {
        this.context = context;
        this.kits = kits;
        this.callback = callback;
    }

    /** Starts the first Fabric given; later calls return it unchanged, as Fabric starts once per process. */
    public static Fabric with(Fabric fabric) {
        synchronized (Fabric.class) {
            if (singleton != null) {
                return singleton;
            }
            singleton = fabric;
        }
        new Handler(Looper.getMainLooper()).post(fabric::start);
        return fabric;
    }

    private void start() {
        try {
            for (Kit kit : kits) {
                initialize(kit);
            }
        } catch (RuntimeException e) {
            if (callback != null) {
                callback.failure(e);
            }
            return;
        }
        if (callback != null) {
            callback.success(this);
        }
    }

    private void initialize(Kit kit) {
        for (Kit bundled : kit.getKits()) {
            initialize(bundled);
        }
        kit.onInitialize(context);
    }

    public static class Builder {
        private final Context context;
        private final List<Kit> kits = new ArrayList<>();
        private InitializationCallback<Fabric> callback;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder kits(Kit... kits) {
            this.kits.addAll(Arrays.asList(kits));
            return this;
        }

        public Builder initializationCallback(InitializationCallback<Fabric> callback) {
            this.callback = callback;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, new ArrayList<>(kits), callback);
        }
    }
}
