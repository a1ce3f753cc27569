package com.bosch.ebike.app.nyon.activities

import android.content.Context
import com.bosch.ebike.app.common.persistence.Persister
import com.bosch.ebike.app.common.rest.api.GetService
import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.app.nyon.activities.sync.SyncRequestsRepository
import com.bosch.ebike.app.nyon.activities.sync.SyncStatesRepository
import com.bosch.ebike.app.nyon.storage.SyncDataStore
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import java.io.IOException

/**
 * Synchronizes the activity sync states of the user with the remote backend.
 *
 * @param context A context to read the app version name from
 * @param readEndpointApi The endpoint API for read service to use when fetching the remote sync states
 * @param commonPersister The common persistence layer
 * @param nyonPersister The NYON persistence layer
 * @param syncStatesRepo The repository to query for sync states
 * @param syncRequestsRepo The repository to query for sync requests to issue
 */
class ActivitySyncer(context: Context,
                     private val commonPersister: Persister,
                     private val nyonPersister: SyncDataStore,
                     private val readEndpointApi: GetService,
                     private val syncStatesRepo: SyncStatesRepository,
    private val syncRequestsRepo: SyncRequestsRepository
) {

    private val appVersionName: String

    init {
        // add the app version name to POJO sync states for transmitting with remote sync targets
        appVersionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
    }

    /**
     * Fetches the activity sync states from the remote backend.
     *
     * @param userId The user for which to store the fetched sync states
     * @return `true` if sync states successfully fetched from remote sync target, `false` if error occurred.
     */
    fun fetchRemoteStates(userId: String): Boolean {
        var success = false
        try {
            val response = readEndpointApi.getSync(true).execute()
            // The body is cast to a nullable JsonObject, so an empty body is treated as a failure
            // and not as a crash.
            val remoteStatus = response.body() as JsonObject?
            if (response.isSuccessful && remoteStatus != null) {
                // Merging runs only on a successful response with a body; a JSON error raised
                // while merging is caught below and still reports false.
                mergeRemoteStates(userId, remoteStatus)
                success = true
            } else {
                AppLog.debug(TAG, "Failed to fetch remote sync status: " + response.code())
            }
        } catch (e: IOException) {
            AppLog.debug(TAG, "Failed to fetch remote sync status, IOException " + e.message)
        } catch (e: JsonSyntaxException) {
            AppLog.debug(TAG, "Failed to fetch remote sync status, invalid backend JSON: " + e.message)
        } catch (e: NumberFormatException) {
            AppLog.debug(TAG, "Failed to fetch remote sync status, invalid backend number: " + e.message)
        }

        return success
    }

    /**
     * Returns a JSON string representation of a complete SyncState for this user.
     *
     * @param userId The user for which to obtain the syncstate.
     * @return The JSON string representation of the syncstate.
     */
    fun toJson(userId: String): String {
        // The snapshot is always tagged "MOBILE" with this app's version name and holds every
        // stored sync state of the user.
        return Gson().toJson(SyncState("MOBILE", appVersionName, syncStatesRepo.getSyncStates(userId)))
    }

    private fun mergeRemoteStates(username: String, status: JsonObject) {
        // Only the "sync_states" member is parsed; the custom deserializer handles each activity
        // sync state inside it.
        val syncStateJson = status.getAsJsonObject("sync_states")
        val syncState = GsonBuilder().registerTypeAdapter(
            ActivitySyncState::class.java, ActivitySyncStateDeserializer())
            .create().fromJson(syncStateJson.toString(), SyncState::class.java)
        syncState.activitySyncStates.forEach { remote -> mergeRemoteState(username, remote) }
    }

    private fun mergeRemoteState(username: String, remote: ActivitySyncState) {
        // Both devices must be known locally before the remote state can be stored.
        val bui = nyonPersister.getNyonBySerial(remote.buiSerial)
        val driveUnit = commonPersister.getBikeBySerial(remote.driveUnitSerial)

        // Remote states for a BUI or drive unit not known on this device are skipped silently.
        if (bui != null && driveUnit != null) {
            val buiSerial = bui.encodedSerialNumber
            val driveUnitSerial = driveUnit.encodedSerialNumber

            // The remote entry is rekeyed to this user and to the locally stored encoded serials,
            // so lookups and saves match rows written by this app.
            var local = remote.copy(userId = username, driveUnitSerial = driveUnitSerial, buiSerial = buiSerial)
            val existing = syncStatesRepo.getSyncState(username, local.buiSerial, local.driveUnitSerial)
            // Keep the later local cache position when the backend reports an earlier one, so a
            // sync never moves cachedOnMobileUntil backwards.
            if (existing != null && existing.cachedOnMobileUntil > remote.cachedOnMobileUntil) {
                local = local.copy(cachedOnMobileUntil = existing.cachedOnMobileUntil)
            }
            syncStatesRepo.saveSyncState(local)

            // align the pending sync requests with the uploaded position
            syncRequestsRepo.deleteSyncRequestsBefore(username, local.buiSerial, local.driveUnitSerial, local.uploadedUntil.toLong())
        }
    }

    companion object {
        private val TAG = ActivitySyncer::class.java.simpleName
    }
}
