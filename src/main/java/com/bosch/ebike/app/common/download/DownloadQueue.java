/*
 * Wraps the Android DownloadManager service: it enqueues requests, records each returned id in the
 * shared activeIds list, and keeps one receiver for ACTION_DOWNLOAD_COMPLETE registered while ids
 * are tracked. When that broadcast arrives, the receiver moves the work to the executor, which
 * reads the download's row, unpacks a finished .zip in place through SKMaps, drops the id and
 * reports completion, failure or cancellation to the DownloadCallback. The receiver is
 * unregistered once activeIds becomes empty, either at the end of a broadcast or inside
 * cancelDownload. Each enqueueDownload or trackDownloads call replaces the listener, so every
 * tracked id reports to whichever listener was set last.
 */
package com.bosch.ebike.app.common.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.skobbler.ngx.SKMaps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Can enqueue several files for download and track their status. Provides unique numeric ids for each
 * download. Also informs the client about finished, failed and cancelled downloads via the DownloadCallback listener.
 */
public class DownloadQueue {

    private static final String LOG_TAG = "c";
    private final ScheduledExecutorService executor;
    private final DownloadManager downloadManager;
    /**
     * Ids that still expect a completion broadcast; it is changed both by callers and by executor
     * tasks, and enqueue, cancelDownload, removeActiveId and the receiver synchronize on the list
     * itself.
     */
    private final List<Long> activeIds = new ArrayList<>();
    private DownloadCallback listener;
    /**
     * Non-null exactly while a CompletionReceiver is registered, which lets register and
     * unregister skip a second registration or removal.
     */
    private CompletionReceiver receiver;
    private final Context context;

    public DownloadQueue(final Context context, final ScheduledExecutorService executor) {
        this.context = context;
        this.executor = executor;
        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Returns the COLUMN_STATUS value for the id, or -1 when the manager has no row for it; the
     * cursor is closed in finally on both paths.
     */
    public int getStatus(final long id) {
        Cursor cursor = queryById(id);
        try {
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                return status;
            }
        }
        finally {
            cursor.close();
        }
        return -1;
    }

    /**
     * Same lookup as getStatus but reads COLUMN_REASON, which holds the error code for a failed
     * download; -1 when no row exists.
     */
    public int getReason(final long id) {
        Cursor cursor = queryById(id);
        try {

            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            }
            else {
                return -1;
            }
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Returns an open cursor with at most one row; the caller owns it and must close it, as
     * getStatus, getReason, the receiver and MapDownloader's poller do.
     */
    public Cursor queryById(long id) {

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        return downloadManager.query(query);
    }

    /**
     * Add a new download item to the queue.
     *
     * @param listener the listener that receives notifications about the download status
     * @param item     the item to download
     * @return the unique identifier for reporting this download.
     */
    public long enqueueDownload(final DownloadCallback listener, final DownloadItem item) {
        this.listener = listener;
        // Keeps the last three path segments of the target file as a path relative to the external
        // files dir, e.g. /a/files/maps/de.skm gives files/maps/de.skm; the file needs two parent
        // directories, or getParentFile returns null and this throws.
        String destination = item.getFile().getParentFile().getParentFile().getName() +
                             File.separator +
                             item.getFile().getParentFile().getName() + File.separator + item.getFile()
                                                                                             .getName();
        // The item's packageCode is passed as the notification title.
        long id = startDownload(item.getUrl(), destination, item.getPackageCode());
        return id;
    }

    /**
     * Starts tracking the downloads for the given ids.
     *
     * @param ids      ids to track
     * @param listener listener for status events
     */
    public void trackDownloads(final List<Long> ids, final DownloadCallback listener) {
        // Used for ids enqueued earlier, for example in an earlier session, so their completion
        // broadcasts are handled here; the receiver is registered only if none is active.
        activeIds.addAll(ids);
        this.listener = listener;
        registerCompletionReceiver();
    }

    /**
     * DownloadManager.remove stops the download and deletes its file, partial or complete, before
     * the id stops being tracked.
     */
    public void cancelDownload(final long id) {
        AppLog.debug(LOG_TAG, "Cancel download for id = " + id);
        // The shared receiver is unregistered only once no tracked ids are left.
        downloadManager.remove(id);
        // Removing the id and checking for emptiness happen under one lock, so a broadcast handled
        // at the same time cannot see a half-updated list.
        synchronized (activeIds) {
            removeActiveId(id);
            if (activeIds.isEmpty()) {
                unregisterCompletionReceiver();
            }
        }
    }


    private long startDownload(final String downloadUrl, final String relativePath, final String title) {
        DownloadManager.Request request = buildRequest(downloadUrl, relativePath,
                          DownloadManager.Request.VISIBILITY_VISIBLE, title);
        long id = enqueue(request);
        return id;
    }

    /**
     * The hidden argument is passed straight to setNotificationVisibility, so startDownload's
     * VISIBILITY_VISIBLE yields a visible notification with the given title.
     */
    private DownloadManager.Request buildRequest(final String downloadUrl, final String relativePath,
                      final int hidden, final String title) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setTitle(title);
        request.setNotificationVisibility(hidden);
        // A null type puts the file at the root of the app's external files dir plus relativePath.
        request.setDestinationInExternalFilesDir(context, null, relativePath);
        return request;
    }

    private long enqueue(final DownloadManager.Request request) {
        // The receiver is registered before enqueueing, so no completion broadcast for the new id
        // can arrive while nothing is listening.
        registerCompletionReceiver();
        long id = downloadManager.enqueue(request);
        synchronized (activeIds) {
            activeIds.add(id);
        }
        AppLog.debug(LOG_TAG, "start download for id = " + id);
        return id;
    }

    private void registerCompletionReceiver() {
        if (receiver == null) {
            receiver = new CompletionReceiver();
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(receiver, filter);
        }
    }

    private void unregisterCompletionReceiver() {
        AppLog.debug(LOG_TAG, "cleanupAfterDownload");
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * The primitive long is boxed to Long, so List.remove(Object) removes by value, not by index;
     * an id that is not in the list is ignored.
     */
    private void removeActiveId(long downloadId) {
        synchronized (activeIds) {
            activeIds.remove(downloadId);
        }
    }

    /**
     * Interface to receive download status.
     */
    public interface DownloadCallback {

        /**
         * Called when a download is complete.
         *
         * @param downloadId the download identifier.
         */
        void onComplete(long downloadId);

        /**
         * Called when a download fails.
         *
         * @param downloadId the download identifer.
         * @param errorCode  a status code describing the error.
         */
        void onFailed(long downloadId, int errorCode);

        /**
         * Called when a download is cancelled.
         *
         * @param downloadId the download identifier.
         */
        void onCancelled(long downloadId);

    } //end interface

    /**
     * onReceive runs on the main thread, so it only checks the action; the query, unzip and file
     * deletion run on the executor.
     */
    private class CompletionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                executor.execute(() -> handleDownloadComplete(intent));
            }
        }

        /**
         * A successful row is unzipped if needed and reported complete, and a failed row is
         * removed from the manager and reported with its reason. Any other status, or a missing
         * row, counts as cancelled, but only while the id is still tracked, so each id is reported
         * at most once.
         */
        private void handleDownloadComplete(final Intent intent) {
            Bundle extras = intent.getExtras();
            long downloadId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
            AppLog.debug(LOG_TAG, "Download onReceive for id = " + downloadId);
            Cursor cursor = queryById(downloadId);
            try {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        String uriString = cursor
                                          .getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        AppLog.debug(LOG_TAG, "Download completed for id = " + downloadId + " uri = " +
                                          uriString);
                        // Only archives are unpacked, into their own directory: a local uri ending
                        // in maps/de.zip is extracted into maps/ and the archive is then deleted.
                        if (uriString.endsWith(".zip")) {
                            File zipFile = new File(Uri.parse(uriString).getPath());
                            String zipFilePath = zipFile.getAbsolutePath();
                            String outputPath = zipFile.getParent();
                            SKMaps.getInstance().unzipFile(zipFilePath, outputPath);
                            AppUtils.deleteRecursively(zipFile);
                        }
                        // The id is dropped before the callback, so the emptiness check at the end
                        // can unregister the receiver once the last file is done.
                        removeActiveId(downloadId);
                        listener.onComplete(downloadId);
                    }
                    else if (status == DownloadManager.STATUS_FAILED) {
                        AppLog.debug(LOG_TAG, "Download failed for id = " + downloadId);
                        // Removing a failed download from the manager also deletes its partial
                        // file.
                        downloadManager.remove(downloadId);
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        removeActiveId(downloadId);
                        listener.onFailed(downloadId, reason);
                    }
                    else {
                        // Java monitors are reentrant, so removeActiveId and cancelDownload can
                        // lock activeIds again inside this block; cancelDownload may unregister
                        // the receiver here.
                        synchronized (activeIds) {
                            if (activeIds.contains(downloadId)) {
                                removeActiveId(downloadId);
                                listener.onCancelled(downloadId);
                                cancelDownload(downloadId);
                            }
                        }
                    }
                }
                else {
                    // A missing row means the manager no longer knows this id, for example after
                    // remove; a still-tracked id is then treated as cancelled.
                    synchronized (activeIds) {
                        if (activeIds.contains(downloadId)) {
                            removeActiveId(downloadId);
                            listener.onCancelled(downloadId);
                            cancelDownload(downloadId);
                        }
                    }
                }
            }
            finally {
                cursor.close();
            }
            // On the success and failure paths this is the only place the receiver gets
            // unregistered once no ids remain.
            synchronized (activeIds) {
                if (activeIds.isEmpty()) {
                    unregisterCompletionReceiver();
                }
            }
        }
    }

}// end class
