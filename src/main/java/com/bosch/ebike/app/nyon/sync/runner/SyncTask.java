/*
 * Contract for a blocking sync step whose outcome is only SUCCESS or FAILURE.
 */
package com.bosch.ebike.app.nyon.sync.runner;

public interface SyncTask {
    SyncResult sync();

    enum SyncResult {
        SUCCESS, FAILURE
    }
}
