/*
 * Uploads the current user's pending activity data chunks one at a time. run refreshes remote sync
 * states through ActivitySyncer and goes on only if that succeeds. startUpload then takes a
 * snapshot of the user's sync requests, and uploadChunk walks them by index; removeAndContinue
 * deletes each handled request and recurses into the next index. Each chunk's JSON is loaded
 * through ActivityFileManager by the request's timestamp, and only a successful upload also
 * deletes that file. The volatile running flag is set by run, cleared in finally or by stop, and
 * checked before each chunk.
 */
package com.bosch.ebike.app.nyon.activities

import android.os.Bundle

import com.bosch.ebike.app.common.rest.api.WriteService
import com.bosch.ebike.app.common.user.UserManager
import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.app.nyon.activities.sync.SyncRequestsRepository
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

import java.io.IOException

/**
 * @suppress
 */
internal class ActivityUploadTask(
        private val userManager: UserManager,
        private val syncStatesManager: ActivitySyncer,
        private val syncRequestsRepos: SyncRequestsRepository,
        private val activitiesFileManager: ActivityFileManager,
        private val writeEndpointApi: WriteService,
        private val analytics: FirebaseAnalytics
) : Runnable {

    companion object {
        private val TAG = this::class.java.enclosingClass.simpleName
    }

    @Volatile
    private var running = false

    /**
     * Indices refer to this snapshot, which does not shrink when requests are deleted from the
     * repository.
     */
    lateinit var syncRequests: List<SyncRequest>

    override fun run() {

        this.running = true

        try {

            val userEmail = userManager.currentUserEmail ?: return
            val statesDownloaded = syncStatesManager.fetchRemoteStates(userEmail)

            if (!statesDownloaded) {
                return
            }

            startUpload()

        } finally {
            this.running = false
        }
    }

    private fun startUpload() {

        if (!running) {
            return
        }

        val userEmail = userManager.currentUserEmail ?: return

        syncRequests = syncRequestsRepos.getSyncRequests(userEmail)

        if (syncRequests.isEmpty()) {
            return
        }

        uploadChunk(0)
    }

    private fun uploadChunk(index: Int) {

        if (!running) {
            return
        }

        // The chain also ends through this branch. With three requests, finishing index 2 calls
        // uploadChunk(3), and since 3 >= 3 this logs and reports that index.
        if (syncRequests.isIndexOutOfBounds(index)) {
            AppLog.warn(TAG, "Invalid activity data (syncRequests) index: '$index'")
            reportUploadError("Invalid activity data (syncRequests) index: '$index'", null)
            return
        }

        AppLog.debug(TAG, "Uploading activity data chunk ${index + 1}/${syncRequests.size}")

        val syncRequest = syncRequests[index]

        val activityDataString = activitiesFileManager.loadActivityData(timestamp = syncRequest.timestamp.toString())

        // A missing file or empty content is unusable, so the request is reported and removed and
        // the chain goes on to the next one.
        if (activityDataString.isNullOrEmpty()) {
            AppLog.warn(TAG, "Invalid activity data (null or empty), discarding")
            reportUploadError("Invalid activity data (null or empty)", syncRequest)
            removeAndContinue(syncRequest)
            return
        }

        var activityDataJSON: JsonObject

        try {
            activityDataJSON = JsonParser().parse(activityDataString).asJsonObject
        } catch (e: Exception) {
            // IllegalStateException covers well-formed JSON that is not an object. Any other
            // exception is rethrown and ends the whole run.
            when (e) {
                is IllegalStateException, is JsonSyntaxException -> {
                    AppLog.warn(TAG, "Invalid activity data JSON, discarding", e)
                    reportUploadError("Invalid activity data JSON", syncRequest)
                    removeAndContinue(syncRequest)
                    return
                }
                else -> throw e
            }
        }

        try {

            val activitiesUploadRes = writeEndpointApi.postActivities(true, syncRequest.buiSerial,
                    syncRequest.driveUnitSerial, syncRequest.timestamp.toString(), activityDataJSON).execute()

            if (activitiesUploadRes.isSuccessful) {
                handleUploadSuccess(syncRequest)

            } else {

                val error = activitiesUploadRes.code()

                handleUploadFailure(syncRequest, errorCode = error)
            }

        } catch (ex: IOException) {
            // A network error ends the chain without removing anything, so this request and all
            // later ones stay stored for a later run.
            AppLog.debug(TAG, "Activity upload failed, will retry later: ${ex.message}")
        }

    }

    private fun reportUploadError(description: String, syncRequest: SyncRequest?) {

        val userProfileSynced = userManager.isUserProfileSynced

        // Events are logged only for a synced user profile; otherwise nothing is reported.
        if (userProfileSynced) {
            val errorParams = Bundle()

            errorParams.putString("error_description", description)
            syncRequest?.let { errorParams.putLong("sync_request_timestamp", it.timestamp) }

            analytics.logEvent("e_activity_upload_error", errorParams)
        }

    }

    private fun handleUploadFailure(syncRequest: SyncRequest, errorCode: Int) {

        val index = syncRequests.indexOf(syncRequest)

        AppLog.debug(TAG, "Upload of activity chunk ${index + 1} failed with error code $errorCode")

        // For 9 and 400 the request is removed but its file stays on disk. Any other code keeps
        // both the request and its file and ends the chain, so they are tried again on a later
        // run.
        when (errorCode) {

            // requests rejected with these codes are dropped
            9, 400 -> removeAndContinue(syncRequest)

            else -> {
                // no-op
            }
        }

    }

    private fun handleUploadSuccess(syncRequest: SyncRequest) {

        val index = syncRequests.indexOf(syncRequest)

        AppLog.debug(TAG, "Upload of activity chunk ${index + 1} done")

        activitiesFileManager.deleteActivityData(timestamp = syncRequest.timestamp.toString())

        removeAndContinue(syncRequest)
    }

    /**
     * Recurses rather than loops, so the call stack grows by a few frames for each request handled
     * in one run.
     */
    private fun removeAndContinue(syncRequest: SyncRequest) {

        val index = syncRequests.indexOf(syncRequest)

        // delete sync request
        syncRequestsRepos.deleteSyncRequest(syncRequest.id)

        uploadChunk(index + 1)
    }

    /**
     * Only clears the flag. An upload already in progress finishes, and the next check in
     * uploadChunk stops the chain.
     */
    fun stop() {
        running = false
    }

}
