/*
 * Base for syncable components: keeps last-sync times per type for the scheduler and leaves the
 * sync work to subclasses.
 */
package com.bosch.ebike.app.common;

import java.util.HashMap;
import java.util.Map;

public abstract class SyncTarget {
    private Map<SyncType, Long> lastSyncTimes = new HashMap<>(1);

    long getLastSyncTime(SyncType type) {
        Long lastSync = lastSyncTimes.get(type);
        // A type never recorded reads as 0, so it is always due.
        return (lastSync == null) ? 0 : lastSync;
    }

    protected void recordSyncTime(long syncTime, SyncType type) {
        lastSyncTimes.put(type, syncTime);
    }

    void clearSyncTimes() {
        lastSyncTimes.clear();
    }

    public abstract boolean supportsType(SyncType type);

    public abstract void performSync(SyncType type);

    public abstract void performSyncWith(SyncType type, String detail);
}
