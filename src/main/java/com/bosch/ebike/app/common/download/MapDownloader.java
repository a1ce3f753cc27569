/*
 * Downloads the up-to-three files of a map package (skm, nb zip, big texture) through a
 * DownloadQueue, stores their ids in preferences under the package code, and reports package-level
 * events to one MapDownloadListener. resumeDownloads reloads those ids later and sorts them by
 * their current DownloadManager status. A ProgressPoller runs on the executor every 3 seconds,
 * sums bytes across the ids, reports progress and fails the package when no file has grown for
 * over a minute. Package completion is reported only when every id is successful, while any
 * failure or cancellation cancels all files and clears the stored ids. Setting executor to null is
 * what stops the poller from rescheduling itself.
 */
package com.bosch.ebike.app.common.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.bosch.ebike.app.common.AppResources;
import com.bosch.ebike.app.common.download.model.PackageDownload;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.PreferenceStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Performs downloading of all the files in a MapPackage.
 */
public class MapDownloader implements DownloadQueue.DownloadCallback {

    private static final String LOG_TAG = "a";
    private Context context;
    private MapDownloadListener listener;
    private String packageCode;
    private ScheduledExecutorService executor;
    private ProgressPoller poller;
    private DownloadQueue queue;
    /**
     * Every DownloadManager id of the current package; persisting, the completion check and
     * cancellation all iterate it.
     */
    private List<Long> downloadIds = new ArrayList<>();
    /**
     * When any file last grew; a single value shared by all ids, so the stall timeout fires only
     * after no file has grown for the whole period.
     */
    private long lastProgressTime;

    public MapDownloader(final Context context, final ScheduledExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    public void startDownloads(final PackageDownload packageDownload, final String baseUrl, final MapDownloadListener listener) {
        // The title is the localized package name followed by the settings_offline_maps_file
        // string; each file then gets the suffix 1, 2 or 3 so their notifications differ.
        String notificationTitle = String.format("%s %s", packageDownload.getNames().getLocalizedName(), context.getString(AppResources.StringIds.settings_offline_maps_file));

        this.listener = listener;
        packageCode = packageDownload.getCode();

        // Each start uses a new queue, and only the files whose name is non-null are enqueued, so
        // between zero and three ids are collected.
        queue = new DownloadQueue(context, executor);
        if (packageDownload.getFiles().getSkmFile() != null) {
            // The URL is baseUrl plus the fragment, and the local file is the fragment's last
            // segment inside the map package dir.
            DownloadItem downloadItem = new DownloadItem(concatPath(baseUrl, packageDownload.getFiles().getSkmFile()),
                              getDownloadFile(context, packageDownload.getFiles().getSkmFile()));
            // The item's packageCode field carries the notification title here, not the package
            // code.
            downloadItem.setPackageCode(notificationTitle + " 1");
            downloadItem.setId(queue.enqueueDownload(this, downloadItem));
            downloadIds.add(downloadItem.getId());
        }
        if (packageDownload.getFiles().getNbZipFile() != null) {
            DownloadItem downloadItem = new DownloadItem(concatPath(baseUrl, packageDownload.getFiles().getNbZipFile()),
                              getDownloadFile(context, packageDownload.getFiles().getNbZipFile()));
            downloadItem.setPackageCode(notificationTitle + " 2");
            downloadItem.setId(queue.enqueueDownload(this, downloadItem));
            downloadIds.add(downloadItem.getId());
        }
        if (packageDownload.getFiles().getTextureBigFile() != null) {
            DownloadItem downloadItem = new DownloadItem(concatPath(baseUrl, packageDownload.getFiles().getTextureBigFile()),
                              getDownloadFile(context, packageDownload.getFiles().getTextureBigFile()));
            downloadItem.setPackageCode(notificationTitle + " 3");
            downloadItem.setId(queue.enqueueDownload(this, downloadItem));
            downloadIds.add(downloadItem.getId());
        }

        // The first poll runs 3 seconds from now, and lastProgressTime is reset right after so the
        // stall timeout counts from the start.
        schedulePolling(downloadIds);
        lastProgressTime = System.currentTimeMillis();

        // The stored ids let resumeDownloads find these downloads after the app is restarted.
        persistDownloadIds();
    }

    /**
     * If nothing is stored under the package code, nothing is tracked and no callback is made.
     */
    public void resumeDownloads(final String packageCode, final MapDownloadListener listener) {
        this.listener = listener;
        this.queue = new DownloadQueue(context, executor);
        this.packageCode = packageCode;
        Set<String> storedIds = PreferenceStorage.getStringSet(context, packageCode);
        if (storedIds != null && !storedIds.isEmpty()) {
            processDownloadIds(new ArrayList<>(storedIds));
        }
    }

    /**
     * Pending, running and paused ids are tracked further, and successful ids count as done. A
     * failed id, or any other status including -1 for a missing row, ends the whole package. For
     * example, stored ids 11, 12 and 13 that are successful, running and successful give
     * pending=[12]: the queue tracks 12 while the poller watches all three.
     */
    private void processDownloadIds(final List<String> ids) {
        List<Long> runningIds = new ArrayList<>();
        List<Long> pending = new ArrayList<>();
        List<Long> accumulator = new ArrayList<>();

        for (String id : ids) {
            // getStatus returns -1 when the manager has no row, which falls through to the default
            // branch.
            int status = queue.getStatus(Long.parseLong(id));
            long downId = Long.parseLong(id);
            accumulator.add(downId);
            switch (status) {
                case DownloadManager.STATUS_PENDING:
                    pending.add(downId);
                    break;
                case DownloadManager.STATUS_RUNNING:
                    pending.add(downId);
                    break;
                case DownloadManager.STATUS_PAUSED:
                    pending.add(downId);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    runningIds.add(downId);
                    break;
                case DownloadManager.STATUS_FAILED:
                    // Every stored id is added first, because onFailed calls cancelDownloads,
                    // which iterates downloadIds to remove each download and its files.
                    for (String other : ids) {
                        downloadIds.add(Long.parseLong(other));
                    }
                    onFailed(downId, queue.getReason(downId));
                    // Returning here skips classifying the remaining ids and the completion and
                    // tracking steps below.
                    return;
                default:
                    for (String other : ids) {
                        downloadIds.add(Long.parseLong(other));
                    }
                    onCancelled(downId);
                    return;
            }
        }

        // runningIds holds the successful ids, so the sizes are equal only when every stored id
        // has already finished.
        if (runningIds.size() == ids.size()) {
            if (listener != null) {
                listener.onComplete(packageCode);
            }
        }
        if (!pending.isEmpty()) {
            // Only unfinished ids are tracked for broadcasts, but all ids go into downloadIds and
            // the poller, so progress totals and the completion check also cover files that are
            // already done.
            queue.trackDownloads(pending, this);
            downloadIds.addAll(accumulator);
            lastProgressTime = System.currentTimeMillis();
            schedulePolling(accumulator);
        }
    }

    public void cancelDownloads() {
        for (Long downloadId : downloadIds) {
            AppLog.debug(LOG_TAG, "cancelDownloadProcess = " + downloadId);
            // With the executor cleared, the poller does not reschedule itself after its current
            // run.
            executor = null;
            queue.cancelDownload(downloadId);
            deleteDownloadFiles(packageCode, downloadId);
        }
        // Clearing the stored ids keeps a later resumeDownloads from picking up cancelled
        // downloads.
        PreferenceStorage.removeKey(context, packageCode);
    }

    /**
     * Deletes <map package dir>/<packageCode>.ngi and .ngi.dat, e.g. DE.ngi and DE.ngi.dat for
     * code DE; nothing is deleted when the dir is null.
     */
    private void deleteDownloadFiles(final String packageCode, final long downloadId) {
        File downloadFile = AppUtils.getMapPackageDir(context);
        if (downloadFile != null) {
            String downloadPath = downloadFile.getAbsolutePath() + File.separator + packageCode;
            AppUtils.deleteRecursively(new File(downloadPath + ".ngi"));
            AppUtils.deleteRecursively(new File(downloadPath + ".ngi.dat"));
        }
    }

    /**
     * Plain concatenation with no separator added, so the fragment must supply it: "base" and
     * "/de.skm" give "base/de.skm".
     */
    private String concatPath(final String baseUrl, final String fragment) {
        return String.format("%s%s", baseUrl, fragment);
    }

    private File getDownloadFile(final Context context, final String s) {
        File mapPackageDir = AppUtils.getMapPackageDir(context);
        return new File(mapPackageDir, fileNameFromUrl(s));
    }

    /**
     * The result keeps the leading slash, e.g. "/de.skm", which File(dir, child) still resolves
     * inside dir; the input must contain a '/', since lastIndexOf returns -1 otherwise and
     * substring(-1) throws.
     */
    private String fileNameFromUrl(String fileUrl) {
        return fileUrl.substring(fileUrl.lastIndexOf("/"));
    }

    /**
     * Each call replaces the poller; after its first run the poller reschedules itself every 3
     * seconds while executor is set.
     */
    private void schedulePolling(final List<Long> downloadIds) {
        this.poller = new ProgressPoller(downloadIds);
        executor.schedule(poller, 3000, TimeUnit.MILLISECONDS);
    }

    /**
     * New ids are merged into any set already stored under the package code, and the set is
     * written back each time a new id is added.
     */
    private void persistDownloadIds() {
        Set<String> storedIds = PreferenceStorage.getStringSet(context, packageCode);
        if (storedIds == null) {
            storedIds = new HashSet<>();
        }
        for (Long downloadId : downloadIds) {
            String temp = String.valueOf(downloadId);
            if (!storedIds.contains(temp)) {
                storedIds.add(temp);
                PreferenceStorage.putStringSet(context, packageCode, storedIds);
            }
        }
    }

    /**
     * Clearing executor stops the poller's rescheduling, and removing the key keeps
     * resumeDownloads from restarting a finished package.
     */
    private void cleanupAfterDownload() {
        AppLog.debug(LOG_TAG, "cleanupAfterDownload");
        poller = null;
        executor = null;
        PreferenceStorage.removeKey(context, packageCode);
    }

    /**
     * Each call queries the live status of every id; it returns true only when all are successful,
     * and also when downloadIds is empty.
     */
    private boolean allDownloadsComplete() {
        boolean allOK = false;
        int completed = 0;
        for (Long id : downloadIds) {
            if (queue.getStatus(id) == DownloadManager.STATUS_SUCCESSFUL) {
                completed++;
            }

        }
        if (completed == downloadIds.size()) {
            allOK = true;
        }
        return allOK;
    }

    /**
     * Called by the queue once per finished file, on an executor thread; the package is reported
     * only after the last file succeeds.
     */
    @Override
    public void onComplete(final long downloadId) {
        boolean allOK = allDownloadsComplete();
        if (allOK && listener != null) {
            AppLog.debug(LOG_TAG, "allStepsFinished");
            cleanupAfterDownload();
            listener.onComplete(packageCode);
        }
    }

    /**
     * Reached from the queue, from processDownloadIds and from the poller's stall check; one
     * failed file cancels all files of the package.
     */
    @Override
    public void onFailed(final long downloadId, final int reason) {
        cancelDownloads();
        listener.onFailed(packageCode, reason);
    }

    @Override
    public void onCancelled(final long downloadId) {
        cancelDownloads();
        listener.onCancelled(packageCode);
    }

    /** Polls DownloadQueue for progress updates and reports them to the listener */
    private class ProgressPoller implements Runnable {

        private long totalSize;
        private List<Long> ids;
        private Map<Long, Long> lastBytes = new HashMap<>();

        /**
         * Holds the last byte count of each id, so the stall check compares each file against its
         * own previous poll.
         */
        public ProgressPoller(final List<Long> ids) {
            this.ids = ids;
        }

        /**
         * Sums bytes downloaded and total size over all ids, then checks whether each file grew
         * since the previous poll.
         */
        @Override
        public void run() {
            long downloadedSum = 0;
            long totalSum = 0;
            for (Long id : ids) {
                Cursor cursor = queue.queryById(id);
                try {
                    if (cursor.moveToFirst()) {
                        long sofar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        AppLog.debug(LOG_TAG, "downloadProgress, downloadId = " + id + " byteSoFar = " + sofar +
                                          " totalSize = " + total);
                        if (totalSize <= 0) {
                            totalSize = total;
                        }

                        Long previous = lastBytes.get(id);
                        // On the first poll a file is compared with 0, so a file still at 0 bytes
                        // counts as not growing. For example, 5,000,000 bytes on two polls in a
                        // row with the last growth 61 s ago triggers onFailed, and the return
                        // skips both rescheduling and the progress report.
                        if (sofar <= (previous != null ? previous : 0L)) {
                            long inactiveDuration = System.currentTimeMillis() - lastProgressTime;
                            if (inactiveDuration > 60L * 1000L) {
                                onFailed(id, -11022);
                                return;
                            }
                        }
                        else {
                            // Growth in any single file refreshes the shared timestamp.
                            lastProgressTime = System.currentTimeMillis();
                        }
                        downloadedSum += sofar;
                        totalSum += total;
                        // Ids without a row add nothing to the sums and keep their previous byte
                        // count.
                        lastBytes.put(id, sofar);
                    }
                }
                finally {
                    cursor.close();
                }

            }
            // Cancellation and cleanup null the executor, which ends the polling loop.
            if (executor != null) {
                executor.schedule(this, 3000, TimeUnit.MILLISECONDS);
            }

            // Progress is reported only when the totals sum above zero; e.g. files at 40 of 100
            // and 10 of 50 bytes give onProgress(code, 50, 150).
            if (totalSum > 0) {

                AppLog.verbose(LOG_TAG, "downloadProgress, packageCode = " + packageCode +
                                  " downloadedSize = " + downloadedSum +
                                  " totalSize = " + totalSum);
                listener.onProgress(packageCode, downloadedSum, totalSum);
            }
        }
    }

    /**
     * Package-level events, each keyed by the package code rather than by a download id.
     */
    public interface MapDownloadListener {

        void onComplete(final String packageCode);

        /**
         * reason is the DownloadManager COLUMN_REASON value, or the fixed code passed by the
         * poller's stall check.
         */
        void onFailed(final String packageCode, final int reason);

        /**
         * Called to report download progress.
         *
         * @param packageCode    package code
         * @param bytesSoFar     number of bytes downloaded so far
         * @param totalSizeBytes total number of bytes to download
         */
        void onProgress(final String packageCode, final long bytesSoFar, final long totalSizeBytes);

        void onCancelled(final String packageCode);
    }
}
