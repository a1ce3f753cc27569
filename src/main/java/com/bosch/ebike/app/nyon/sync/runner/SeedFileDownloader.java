/*
 * Keeps a seed file current by downloading it through Android's DownloadManager into the app's
 * external files directory. start creates a single-thread scheduler that runs DownloadCheckTask at
 * once and then every three hours; each check starts a download only when enabled, none is in
 * flight and a network is connected. A download needs a non-empty authorization header, replaces
 * any existing file, and registers a receiver that clears the in-flight state when DownloadManager
 * reports the matching download id as complete.
 */
package com.bosch.ebike.app.nyon.sync.runner;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.bosch.ebike.app.common.rest.HttpClientFactory;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.PreferenceStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SeedFileDownloader {

    private static final String TAG = "d";
    /**
     * Static, so start on every instance shares one lock.
     */
    private static final Object LOCK = new Object();

    private final DownloadManager downloadManager;
    private final ConnectivityManager connectivityManager;
    private final Context context;

    private boolean enabled;

    private ScheduledThreadPoolExecutor scheduler;
    private Runnable checkTask;
    /**
     * Set just before startDownload runs and cleared when startDownload gives up early or the
     * matching completion broadcast arrives; while true, canDownload refuses new downloads.
     */
    private boolean downloadStarted;
    private long downloadId;
    private DownloadCompleteReceiver downloadReceiver;

    public SeedFileDownloader(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public FileInputStream openSeedFile() throws FileNotFoundException {
        return new FileInputStream(getSeedFilePath());
    }

    /**
     * Only the first call under the lock builds the scheduler; a delay of 0 and a period of 10,800
     * seconds run the first check immediately and then every three hours.
     */
    public void start() {
        synchronized (LOCK) {
            if (!enabled) {
                enabled = true;
                checkTask = new DownloadCheckTask();
                scheduler = new ScheduledThreadPoolExecutor(1);
                scheduler.setKeepAliveTime(0, TimeUnit.SECONDS);
                scheduler.scheduleAtFixedRate(checkTask, 0, TimeUnit.HOURS.toSeconds(3), TimeUnit.SECONDS);
            }
        }
    }

    private void startDownload() {
        String header = HttpClientFactory.getAuthorizationHeader(context);
        if (TextUtils.isEmpty(header)) {
            AppLog.verbose(TAG, "Starting Download seed file failed --> [isUserLoggedIn:false ]");
            downloadStarted = false;
            return;
        }

        // If an old file exists and cannot be deleted, the download is abandoned and
        // downloadStarted reset, so the next periodic check retries.
        if (!deleteExistingFile()) {
            downloadStarted = false;
            return;
        }

        // Drops the receiver of any earlier download before registering a new one, so at most one
        // receiver is registered at a time.
        unregisterDownloadReceiver();

        downloadReceiver = new DownloadCompleteReceiver();
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(downloadReceiver, intentFilter);

        // prepare request
        String url = PreferenceStorage.getRestUrl(context) + "app/download/seed-file";

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        // This destination resolves to the same path getSeedFilePath builds, the Downloads folder
        // under getExternalFilesDir(null), so openSeedFile reads what DownloadManager wrote.
        request.setDestinationInExternalFilesDir(context, null, "Downloads" + File.separator + "SeedGPS.rxn");
        request.addRequestHeader("X-Authorization", header);

        downloadId = downloadManager.enqueue(request);
        AppLog.debug(TAG, "Started download for id = " + downloadId);
    }

    /**
     * On the first call this only starts the scheduler, whose immediate check may begin the
     * download; later calls start a download directly when canDownload allows.
     */
    public void checkAndDownload() {
        if (!enabled) {
            start();
        } else if (canDownload()) {
            downloadStarted = true;
            startDownload();
        }
    }

    /**
     * Returns true when no file exists or it was deleted, false only when deletion failed.
     */
    public boolean deleteExistingFile() {
        File seedFile = new File(getSeedFilePath());
        if (seedFile.exists()) {
            return seedFile.delete();
        }

        return true;
    }

    public String getSeedFilePath() {
        return getDownloadDirectory() + File.separator + "SeedGPS.rxn";
    }

    private boolean canDownload() {
        return enabled && !downloadStarted && isNetworkConnected();
    }

    private boolean isNetworkConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private void cleanUp() {
        AppLog.debug(TAG, "Clean up for id = " + downloadId);
        downloadStarted = false;
        downloadId = 0;
        unregisterDownloadReceiver();
    }

    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            // The null check and reset keep the same receiver from being unregistered twice, which
            // Android rejects with IllegalArgumentException.
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    private String getDownloadDirectory() {
        return context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "Downloads";
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                // The completion broadcast is sent for every DownloadManager download, so other
                // ids are ignored; whether the download succeeded is not checked.
                if (SeedFileDownloader.this.downloadId != downloadId) {
                    return;
                }

                cleanUp();

                AppLog.debug(TAG, "Seed-file download is complete...not sure if successful or not...Please check external storage for this information!");
            }
        }
    }

    private class DownloadCheckTask implements Runnable {
        @Override
        public void run() {
            if (!canDownload()) {
                AppLog.debug(TAG, "Seed-file downloading cannot be started!");
                return;
            }

            downloadStarted = true;

            AppLog.debug(TAG, "Seed-file downloading has been started!");

            startDownload();
        }
    }
}
