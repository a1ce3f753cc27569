package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.nyon.sync.runner.Syncer;

/**
 * Runs the sync steps of the {@link Syncer} in sequence.
 *
 */
public class SyncRunner {

    private Syncer syncer;

    public SyncRunner(Syncer syncer) {
        this.syncer = syncer;
    }

    public void runSync() {
        // prepare must run before sync.
        syncer.prepare();
        syncer.sync();
    }
}
