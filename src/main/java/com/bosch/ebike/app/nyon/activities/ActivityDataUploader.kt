/*
 * Accepts activity data chunks, records each one as a database sync request plus a file on disk,
 * and runs uploads of that stored data on a single background thread. storeActivityChunk writes
 * the request row first, then the file, then updates the per-user, per-device sync state.
 * performSync starts one ActivityUploadTask at a time. The uploadTask field is the shared state:
 * it is set under the object's lock when a task starts and cleared when the task ends. While it is
 * set, new syncs are refused, and a user deletion stops the running task.
 */
package com.bosch.ebike.app.nyon.activities

import android.content.Context
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.SyncTarget
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.model.event.Placeholder
import com.bosch.ebike.app.common.rest.api.WriteService
import com.bosch.ebike.app.common.user.UserManager
import com.bosch.ebike.app.common.user.events.UserDeletedEvent
import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.app.common.util.AppUtils
import com.bosch.ebike.app.nyon.activities.sync.SyncRequestsRepository
import com.bosch.ebike.app.nyon.activities.sync.SyncStatesRepository
import com.google.gson.JsonParseException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ActivityDataUploader(
    private val eventBus: EventBus,
    private val context: Context,
    private val userManager: UserManager,
    private val syncRequestsRepo: SyncRequestsRepository,
    private val activitiesSyncStatesRepo: SyncStatesRepository,
    private val activitiesFileManager: ActivityFileManager,
    private val syncStatesManager: ActivitySyncer,
    private val commonWriteEndpointApi: WriteService
) : SyncTarget() {
    companion object {
        private val TAG: String = ActivityDataUploader::class.java.simpleName
    }

    /**
     * Non-null from the moment performSync submits a task until that task's finally block clears
     * it. It is guarded by the object's monitor in supportsType, performSync and clearTask.
     */
    private var uploadTask: ActivityUploadTask? = null
    init {
        // Registering makes onUserDeletedEvent receive UserDeletedEvent posts from this bus.
        eventBus.register(this)
    }

    /**
     * The pool has one thread, so submitted uploads run one after another and never in parallel.
     */
    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    private val chunkParser = ActivityParser()

    private fun hasTask(): Boolean {
        return uploadTask != null
    }

    /**
     * Returns true only for ACTIVITY_DATA_UPLOAD, and only when no upload is running and the
     * device is online. The lock keeps this check consistent with performSync and clearTask.
     */
    @Synchronized
    override fun supportsType(syncType: SyncType): Boolean {
        if (hasTask()) {
            return false
        }
        if (AppUtils.isOffline(context)) {
            return false
        }

        return if (syncType == SyncType.ACTIVITY_DATA_UPLOAD) true else false
    }

    @Synchronized
    override fun performSync(syncType: SyncType) {
        // A second call while a task is still running is silently ignored.
        if (!hasTask()) {
            AppLog.debug(TAG, "Activity upload started!")

            val task = ActivityUploadTask(userManager,
                    syncStatesManager,
                    syncRequestsRepo,
                    activitiesFileManager,
                    commonWriteEndpointApi,
                    AppServices.getInstance().analytics)

            // The task is stored before it is submitted, under the lock, so a sync check arriving
            // right after sees it and is refused.
            uploadTask = task
            executor.submit(Runnable {
                try {
                    task.run()
                } catch (e: Exception) {
                    // Any exception from the task is handed to AppUtils.crashApp rather than
                    // swallowed.
                    AppUtils.crashApp(e)
                } finally {
                    // Runs on the executor thread whatever the outcome, so that a later sync can
                    // start.
                    clearTask()
                }
            })
        }
    }

    override fun performSyncWith(syncType: SyncType, itemId: String) {
        // do nothing
    }

    @Synchronized
    private fun clearTask() {
        uploadTask = null
        AppLog.debug(TAG, "Activity upload done")
    }

    /**
     * Delivered on the main thread; it stops a running upload and does nothing if none is running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserDeletedEvent(event: UserDeletedEvent) {
        cancelUpload()
    }


    /**
     * Returns true only when the chunk parses, the timestamp is positive, and both the database
     * row and the file were written. The timestamp also names the file, so a chunk stored with
     * timestamp 42 is saved under "42".
     */
    fun storeActivityChunk(dataChunk: String,
                           buiSerial: String,
                           driveUnitSerial: String,
                           batteryPackList: String,
                           timestamp: Long): Boolean {
        var success = false

        val activityStartTimes: List<ActivityHeader>
        try {
            // Parsing comes first, so a malformed chunk is rejected before anything is written.
            // Only JsonParseException and NumberFormatException are caught; any other exception
            // propagates to the caller.
            activityStartTimes = chunkParser.parseActivities(dataChunk).map {ActivityHeader.Mapper.fromActivity(it)}

        } catch (e: JsonParseException) {
            AppLog.warn(TAG, "Could not parse activity chunk to upload: ${e.message}")
            return false

        } catch (e: NumberFormatException) {
            AppLog.warn(TAG, "Could not parse activity chunk to upload: ${e.message}")
            return false

        }

        // Zero or negative timestamps are refused here, because the value becomes both the file
        // name and the cached-until mark.
        if (timestamp <= 0) {
            AppLog.warn(TAG, "Could not store activity chunk (invalid timestamp: '$timestamp')")
            return false
        }

        // The current user's email serves as the userId of both the request and its sync state.
        val currentUserId: String = userManager.currentUserEmail
        val requestInfo = SyncRequest(userId = currentUserId,
                buiSerial = buiSerial,
                driveUnitSerial = driveUnitSerial,
                batteryPackList = batteryPackList,
                activityHeaders = activityStartTimes,
                timestamp = timestamp)
        val isSuccessful = syncRequestsRepo.saveSyncRequest(requestInfo)

        if (isSuccessful) {
            success = activitiesFileManager.saveActivityData(requestInfo.timestamp.toString(), dataChunk)
            if (success) {
                cacheSyncRequest(requestInfo)
                AppLog.debug(TAG, "Activity data chunk successfully cached")
                // Posted only after the row, the file and the sync state have all been saved.
                eventBus.post(Placeholder())
            } else {
                // Rolls back the database row when the file write fails, so no request is left
                // without its data file.
                syncRequestsRepo.deleteSyncRequest(requestInfo.id)
                AppLog.warn(TAG, "Failed to store activity chunk on disk")
            }
        } else {
            AppLog.warn(TAG, "Failed to store activity chunk info in database")
        }

        return success
    }

    /**
     * Advances cachedOnMobileUntil on the state matching this user, BUI and drive unit, keeping
     * its uploadedUntil. If no such state exists, it creates one with uploadedUntil "0".
     */
    private fun cacheSyncRequest(syncRequest: SyncRequest) {
        val actualSyncState = activitiesSyncStatesRepo.getSyncState(userId = syncRequest.userId, buiSerial = syncRequest.buiSerial, driveUnitSerial = syncRequest.driveUnitSerial)
        if (actualSyncState != null) {
            val updatedState = actualSyncState.copy(cachedOnMobileUntil = syncRequest.timestamp.toString())
            activitiesSyncStatesRepo.saveSyncState(updatedState)
        } else {
            val newState = ActivitySyncState.ActivitySyncStateFactory.fromSyncRequest(syncRequest)
            activitiesSyncStatesRepo.saveSyncState(newState)
        }
    }

    private fun cancelUpload() {
        uploadTask?.stop()
    }
}
