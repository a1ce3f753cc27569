package com.bosch.ebike.app.nyon.activities.sync

import com.bosch.ebike.app.nyon.activities.SyncRequest
import com.bosch.ebike.app.nyon.storage.SyncDataStore

/**
 * Implementation of the sync requests repository.
 *
 * @param persister The NYON persistence layer
 */
class SyncRequestsRepositoryImpl(
    private val persister: SyncDataStore
) : SyncRequestsRepository {

    override fun saveSyncRequest(request: SyncRequest): Boolean {
        // Stored only when the persister reports at least one affected row.
        return persister.saveActivity(request) > 0
    }

    override fun getSyncRequests(userId: String): List<SyncRequest> {
        return persister.getUnsyncedActivities(userId)
    }

    override fun deleteSyncRequest(id: String): Int {
        return persister.deleteUnsyncedActivity(id)
    }

    /**
     * Deletes the pending requests of the user and devices up to the acknowledged position and
     * returns how many rows were removed.
     */
    override fun deleteSyncRequestsBefore(userId: String,
                                   buiSerial: String,
                                   bikeSerial: String,
                                   ack: Long): Int {
        return persister.deleteUnsyncedActivitiesBefore(userId, buiSerial, bikeSerial, ack)
    }
}
