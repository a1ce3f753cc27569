/*
 * Syncs consumption tables on a background executor when asked for the CONSUMPTION_TABLES type. If
 * local tables exist, it uploads them first and then fetches the backend's tables and saves them
 * through the persister. A failed upload skips the fetch, so no server tables are saved in that
 * case. I/O, HTTP status and JSON syntax failures are logged and turned into a false result
 * instead of being thrown.
 */
package com.bosch.ebike.app.nyon.consumption

import com.bosch.ebike.app.common.SyncTarget
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.rest.api.GetService
import com.bosch.ebike.app.common.rest.api.WriteService
import com.bosch.ebike.app.common.rest.dto.DriveUnitConsumptionResponse
import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.app.nyon.storage.SyncDataStore
import com.google.gson.JsonSyntaxException
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.ScheduledExecutorService

/**
 * Implementation of the sync task for consumption tables.
 */
class ConsumptionSyncTask(
    private val backgroundExecutor: ScheduledExecutorService,
    private val commonReadEndpointApi: GetService,
    private val commonWriteEndpointApi: WriteService,
    private val persister: SyncDataStore
) : SyncTarget() {

    override fun supportsType(type: SyncType): Boolean = SyncType.CONSUMPTION_TABLES == type

    /**
     * Every other type is ignored, which matches supportsType; only CONSUMPTION_TABLES schedules
     * work.
     */
    override fun performSync(type: SyncType) {
        when (type) {
            SyncType.CONSUMPTION_TABLES -> scheduleSync()
            else                        -> return
        }
    }

    override fun performSyncWith(type: SyncType, backendSyncState: String) {
        // No-op for consumption tables
    }

    /**
     * Perform synchronization of consumption data with backend.
     */
    fun sync(): Boolean {
        // Get local consumption tables
        val localConsumptionTables = loadConsumptionTables()
        // With local tables the result is upload and then fetch, both of which must succeed;
        // without local tables it is the fetch alone. Example: a failed upload returns false
        // without fetching, and a successful upload followed by an HTTP 500 on the fetch also
        // returns false.
        val success = when (localConsumptionTables.hasConsumptions()) {
            // Only upload consumption tables to server if they exist
            true  ->
                if (uploadConsumptionTables(localConsumptionTables)) {
                    // If uploading consumption tables is successful fetch server consumption tables
                    fetchConsumption()
                } else {
                    false
                }
            false ->
                // If no consumption tables to upload, fetch from server
                fetchConsumption()
        }

        // The result reaches direct callers of sync only; scheduleSync discards it.
        return success
    }

    fun loadConsumptionTables(): DriveUnitConsumptionList {
        // When the persister returns no rows, this gives an empty list, which sync treats as
        // nothing to upload.
        return DriveUnitConsumptionList(persister.allConsumptions)
    }

    fun saveConsumptionTables(consumptionTables: DriveUnitConsumptionList) {
        persister.saveConsumptionData(consumptionTables)
    }

    /**
     * The Retrofit calls use blocking execute(), so running sync on the executor keeps performSync
     * from blocking its caller on network I/O.
     */
    private fun scheduleSync() {
        backgroundExecutor.execute {
            sync()
        }
    }

    /**
     * Fetches the consumption data from the backend.
     */
    private fun fetchConsumption(): Boolean {
        var success = false
        try {
            val response = commonReadEndpointApi.getDriveUnitConsumption(true).execute()
            success = handleFetchResponse(response)
        } catch (e: IOException) {
            AppLog.error(TAG, "Failed to get consumption data: " + e.message)
        }

        return success
    }

    /**
     * Checks run in order: HTTP status, a non-null body, then mapping and saving. The first step
     * that fails logs an error and returns false.
     */
    private fun handleFetchResponse(response: Response<DriveUnitConsumptionResponse>): Boolean {
        if (!response.isSuccessful) {
            AppLog.error(TAG, "Failed to get consumption data; response code = " + response.code())
            return false
        }

        val consumptionBody = response.body()
        if (consumptionBody == null) {
            AppLog.error(TAG, "Failed to get consumption data: empty response body")
            return false
        }

        // A JsonSyntaxException raised while mapping or saving is logged as a warning and yields
        // false instead of propagating.
        try {
            saveConsumptionTables(DriveUnitConsumptionList.Mapper.fromDto(consumptionBody))
            return true
        } catch (e: JsonSyntaxException) {
            AppLog.warn(TAG, "Invalid backend JSON: " + e.message)
        }

        return false
    }

    private fun uploadConsumptionTables(consumptionTables: DriveUnitConsumptionList): Boolean {
        var success = false
        try {
            // toDto round-trips the tables through Gson before the request is sent, which is why
            // JsonSyntaxException is caught here as well as IOException.
            val response = commonWriteEndpointApi.updateDriveUnitConsumption(true, consumptionTables.toDto()).execute()
            if (!response.isSuccessful) {
                AppLog.debug(TAG, "Failed to upload consumption data; response code = " + response.code())
            }
            // The result mirrors Retrofit's 2xx check; a non-2xx code is only logged at debug
            // level.
            success = response.isSuccessful
        } catch (e: IOException) {
            AppLog.debug(TAG, "Failed to upload consumption data: " + e.message)
        } catch (e: JsonSyntaxException) {
            AppLog.debug(TAG, "Failed to upload consumption data: " + e.message)
        }

        return success
    }

    companion object {

        private val TAG = ConsumptionSyncTask::class.java.simpleName
    }
}
