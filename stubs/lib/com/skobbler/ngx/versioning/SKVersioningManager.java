// Stand-in for the Skobbler map SDK's SKVersioningManager (not served by any registry): the local map version; no version server is known, so a check finds nothing newer.
package com.skobbler.ngx.versioning;

import android.os.Handler;
import android.os.Looper;

public class SKVersioningManager {
    private static final SKVersioningManager INSTANCE = new SKVersioningManager();

    private SKMapVersioningListener listener;
    private int localMapVersion;

    public static SKVersioningManager getInstance() {
        return INSTANCE;
    }

    public void setMapUpdateListener(SKMapVersioningListener listener) {
        this.listener = listener;
    }

    public synchronized int getLocalMapVersion() {
        return localMapVersion;
    }

    /** Switches the local maps to a version and tells the listener. */
    public boolean updateMapsVersion(final int version) {
        synchronized (this) {
            localMapVersion = version;
        }
        final SKMapVersioningListener current = listener;
        if (current != null) {
            new Handler(Looper.getMainLooper()).post(() -> current.onMapVersionSet(version));
        }
        return true;
    }

    /** The only version known is the local one, so the listener hears that none is newer. */
    public void checkNewVersion(int timeoutSeconds) {
        final SKMapVersioningListener current = listener;
        if (current != null) {
            new Handler(Looper.getMainLooper()).post(current::onNoNewVersionDetected);
        }
    }
}
