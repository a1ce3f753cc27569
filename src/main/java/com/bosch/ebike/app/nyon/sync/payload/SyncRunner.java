package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.nyon.sync.runner.OnlineSyncController;

/**
 * Runs the sync steps of the {@link OnlineSyncController} in sequence.
 *
 */
public class SyncRunner {

    private OnlineSyncController syncer;

    public SyncRunner(OnlineSyncController syncer) {
        this.syncer = syncer;
    }

    public void runSync() {
        // The full sync must be requested before the sync starts.
        syncer.requestFullSync();
        syncer.startSync();
    }
}
