/*
 * Runs the injected SyncTaskRunner on a lazily created single-thread executor, one run per
 * accepted startSync call. A static lock guards startup, and the syncRunning flag rejects a start
 * while a run is marked active. After each run, a pending requestFullSync makes finishSync call
 * NyonApi.shutdown and clear the request.
 */
package com.bosch.ebike.app.nyon.sync.runner;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.nyon.activities.ActivityDataUploader;
import com.bosch.ebike.nyon.api.NyonApi;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the online sync job on a single background thread.
 */
public class OnlineSyncController {
    private static final String TAG = "f";
    /**
     * Static, so startSync calls on every instance of this class share one lock.
     */
    private static final Object LOCK = new Object();

    private final ActivityDataUploader activity;
    private final NyonApi api;
    private final SyncTaskRunner syncJob;

    private SyncRunnable syncTask;
    private ScheduledThreadPoolExecutor scheduler;

    private boolean syncRunning;
    private boolean syncRequested;
    private boolean initialized;

    public OnlineSyncController(NyonApi api, ActivityDataUploader activity, SyncTaskRunner syncJob) {
        this.activity = activity;
        this.api = api;
        this.syncJob = syncJob;
    }

    /**
     * Returns false without queuing while a run is marked active; otherwise builds the executor on
     * the first call and submits the same SyncRunnable instance each time.
     */
    public boolean startSync() {
        synchronized (LOCK) {
            if (syncRunning) {
                AppLog.debug(TAG, "Sync with online is already ON");
                return false;
            }

            if (!initialized) {
                initialized = true;
                initScheduler();
            }

            AppLog.debug(TAG, "Sync with online starts now!");

            scheduler.submit(syncTask);

            return true;
        }
    }

    public void requestFullSync() {
        // Set without taking the lock; only finishSync reads and clears it, after the next run
        // completes.
        syncRequested = true;
    }

    private void initScheduler() {
        syncTask = new SyncRunnable();
        // One core thread means submitted runs execute strictly one after another, never in
        // parallel.
        scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.setKeepAliveTime(0, TimeUnit.SECONDS);
    }

    private void runSync() {
        if (!canStartSync()) {
            markSyncEnded();
            return;
        }

        AppLog.debug(TAG, "Start sync process!");
        syncRunning = true;

        // Any exception from the runner is logged and swallowed, so finishSync always runs and
        // syncRunning is reset.
        try {
            syncJob.run();
        } catch (Exception e) {
            AppLog.debug(TAG, e.getMessage());
        }

        finishSync();
    }

    private void finishSync() {
        markSyncEnded();

        if (syncRequested) {
            AppLog.debug(TAG, "Triggering BUI full sync!");
            api.shutdown();
            syncRequested = false;
        }
    }

    private void markSyncEnded() {
        AppLog.debug(TAG, "Online sync ended!");

        syncRunning = false;
    }

    private boolean canStartSync() {
        if (syncRunning) {
            AppLog.debug(TAG, "Cannot start online sync because it is already running!");
            return false;
        }

        return true;
    }

    private class SyncRunnable implements Runnable {
        @Override
        public void run() {
            AppLog.debug(TAG, "Sync with online has begun!");
            runSync();
        }
    }
}
