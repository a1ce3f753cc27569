/*
 * Uploads the current user's pending activity records from the local store to the server on a
 * background executor, sending one application/octet-stream request per record. performSync starts
 * at most one UploadTask at a time. The uploadTask field marks that a task is pending or running,
 * and the task clears that field when it finishes. A record that fails to upload stays queued with
 * a higher retry count, and the whole batch waits behind a growing backoff until the retry limits
 * allow the record to be dropped. A UserDeletedEvent on the bus cancels the task between records.
 */
package com.bosch.ebike.app.common.model;

import android.content.Context;
import android.os.Bundle;

import com.bosch.ebike.app.common.SyncTarget;
import com.bosch.ebike.app.common.SyncType;
import com.bosch.ebike.app.common.persistence.ActivityUploadData;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.rest.api.WriteService;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.events.UserDeletedEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityUploader extends SyncTarget {
  private static final String TAG = "b";

  private final Context context;
  private final Persister database;
  private final UserManager userManager;
  private final RestClient restClient;
  private final ExecutorService executor;
  private final FirebaseAnalytics analytics;

  /**
   * Non-null from the moment performSync creates a task until that task's run ends. It is read and
   * cleared through the synchronized helpers below, and it also serves as the busy flag that
   * supportsType checks.
   */
  private UploadTask uploadTask;

  public ActivityUploader(Context context,
                          Persister database,
                          UserManager userManager,
                          RestClient restClient,
                          org.greenrobot.eventbus.EventBus eventBus, ExecutorService executor,
                          FirebaseAnalytics analytics) {
    this.context = context;
    this.database = database;
    this.userManager = userManager;
    this.restClient = restClient;
    if (!eventBus.isRegistered(this)) {
      // Registration is what routes UserDeletedEvent to onUserDeletedEvent on the main thread.
      eventBus.register(this);
    }
    this.executor = executor;
    this.analytics = analytics;
  }

  private synchronized boolean isUploadRunning() {
    return uploadTask != null;
  }

  private synchronized void clearUploadTask() {
    uploadTask = null;
  }

  @Override
  public void performSync(SyncType type) {
    // Returns without doing anything when the type is not ACTIVITY_DATA_UPLOAD, when the device is
    // offline or when an upload is already in progress. Otherwise it hands a fresh UploadTask to
    // the executor.
    if (!supportsType(type)) {
      return;
    }

    if (isUploadRunning()) {
      return;
    }

    uploadTask = new UploadTask();
    executor.submit(uploadTask);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUserDeletedEvent(UserDeletedEvent event) {
    // Holding the lock keeps the task from being cleared between the null check and cancel().
    // Cancelling only stops the loop before the next record; a request already under way still
    // completes.
    synchronized (this) {
      if (isUploadRunning()) {
        uploadTask.cancel();
      }
    }
  }

  @Override
  public void performSyncWith(SyncType type, String id) {
    // unsupported for ActivityUploader
  }

  /**
   * Checks if the SyncTarget supports the given type
   *
   * @param type the SyncType to check
   * @return whether the SyncType is supported
   */
  @Override
  public boolean supportsType(SyncType type) {
    // While an upload runs, this target reports no support for any type, so callers skip it until
    // the task has cleared itself.
    if (isUploadRunning()) {
      return false;
    }

    if (AppUtils.isOffline(context)) {
      return false;
    }

    return type == SyncType.ACTIVITY_DATA_UPLOAD;
  }

  static String getTag() {
    return TAG;
  }

  private final class UploadTask implements Runnable {
    /**
     * Written from the main thread by onUserDeletedEvent and read by the worker thread, so both
     * accessors synchronize on the task.
     */
    private boolean cancelled = false;

    public synchronized void cancel() {
      cancelled = true;
    }

    private synchronized boolean isCancelled() {
      return cancelled;
    }

    private boolean shouldRetry(ActivityUploadData activityUploadData) {
      long now = System.currentTimeMillis();
      long time = activityUploadData.getRetryTime();
      boolean retryCountExceeded = activityUploadData.getRetryCount() > 3;
      boolean timeExceeded = (time != 0) && (Math.abs(now - time) > TimeUnit.DAYS.toMillis(2));

      // Gives up only when both limits are passed: more than 3 retries and a retry time more than
      // two days away from now. A retry time of 0 never counts as expired. For example, count 5
      // with the last retry three days ago gives false, and count 5 with the last retry one day
      // ago gives true.
      boolean retry = !retryCountExceeded || !timeExceeded;

      AppLog.debug(getTag(), "Should retry returns " + retry + " count: " + activityUploadData.getRetryCount());
      return retry;
    }

    /**
     * Exponentially increase the time between upload retries for larger retry counts
     *
     * @param uploadDataList the pending uploads; the first item is checked
     * @return whether the upload is allowed now
     */
    private boolean canUploadNow(List<ActivityUploadData> uploadDataList) {
      if (uploadDataList.isEmpty()) {
        return true;
      }

      ActivityUploadData lastUploadData = uploadDataList.get(0);

      int retries = lastUploadData.getRetryCount();
      long lastTime = lastUploadData.getRetryTime();
      // Records that were never retried, or that have no retry time, are not held back.
      if (retries <= 0 || lastTime <= 0) {
        return true;
      }

      int maxPower = 4;
      // The wait doubles with each retry and is capped at 2^4. Retries 1, 2, 3, 4 and 5 or more
      // wait 1, 2, 4, 8 and 16 minutes after the first record's retry time. If that wait has not
      // passed, the whole batch is skipped.
      int exp = Math.min(retries - 1, maxPower);
      int waitTimeMinutes = 1 << exp;

      long now = System.currentTimeMillis();
      long timeStampDiff = Math.abs(now - lastTime);
      long waitTimeMillis = TimeUnit.MINUTES.toMillis(waitTimeMinutes);

      AppLog.debug(getTag(), "Allow upload: " + retries + " count, time diff " + timeStampDiff);
      return timeStampDiff >= waitTimeMillis;
    }

    @Override
    public void run() {
      String currentUserEmail = userManager.getCurrentUserEmail();
      // Only the current user's records are read and uploaded.
      List<ActivityUploadData> uploadDataList = database.getPendingUploads(currentUserEmail);

      AppLog.debug(getTag(), "Activity upload task, nbr of activities: " + uploadDataList.size());

      try {
        if (canUploadNow(uploadDataList)) {
          for (ActivityUploadData activityUploadData : uploadDataList) {
            if (isCancelled()) {
              return;
            }
            MediaType mediaType = MediaType.parse("application/octet-stream");
            RequestBody requestBody = RequestBody.create(mediaType, activityUploadData.getData());

            WriteService appService = restClient.getAppService();
            // execute() blocks this worker until the response arrives, so records go up one after
            // another in list order.
            retrofit2.Response<Void> response = appService.postActivitiesGpb(true, requestBody).execute();

            int result = response.code();
            boolean clearFromDatabase = true;
            // a 400 response is not retried, the item is removed like after a success
            if (!response.isSuccessful() && result != 400) {
              AppLog.debug(getTag(), "Couldn't upload activity, result:" + response.code());

              // On a retry the record is kept and its count is raised, which also lengthens the
              // backoff for the next run. Once retries are exhausted, the drop is logged to
              // analytics with the final count and the record falls through to deletion.
              if (shouldRetry(activityUploadData)) {
                clearFromDatabase = false;
                database.incrementRetryCount(activityUploadData);
              } else {
                AppLog.debug(getTag(), "Shouldn't retry, deleting activity" + activityUploadData);

                Bundle bundle = new Bundle();
                bundle.putInt("retry_count", activityUploadData.getRetryCount());
                analytics.logEvent("e_activity_upload_retry", bundle);
              }
            }

            if (clearFromDatabase) {
              database.deleteUpload(activityUploadData.getId());
            }
          }
        } else {
          AppLog.debug(getTag(), "Skipping upload, not allowed: " + uploadDataList);
        }
      } catch (IOException e) {
        // A network failure ends the whole batch: the current record and all later ones stay
        // queued, and their retry counts are not raised.
        AppLog.error(getTag(), "Failed to upload activity data", e);
      } finally {
        // Clearing the task in finally lets the next performSync start a new task, even after an
        // exception.
        clearUploadTask();
      }
    }
  }
}
