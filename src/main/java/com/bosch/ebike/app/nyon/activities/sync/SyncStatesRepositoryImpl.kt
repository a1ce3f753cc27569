/*
 * Adapts the sync states repository to the NYON persistence layer. Reads pass straight through,
 * and saving acts as an insert-or-update keyed by user, BUI serial and drive unit serial.
 */
package com.bosch.ebike.app.nyon.activities.sync

import com.bosch.ebike.app.nyon.activities.ActivitySyncState
import com.bosch.ebike.app.nyon.storage.SyncDataStore

/**
 * Implementation of the sync states repository.
 *
 * @param persister The NYON persistence layer
 */
class SyncStatesRepositoryImpl(
    private val persister: SyncDataStore
) : SyncStatesRepository {

    override fun getSyncStates(userId: String): List<ActivitySyncState> {
        return persister.getActivitySyncStatesForUser(userId)
    }

    override fun getSyncState(
        userId: String,
        buiSerial: String,
        driveUnitSerial: String
    ): ActivitySyncState? {
        // Only the first matching state is returned, or null when the persister returns none; any
        // further matches for the same key are ignored.
        val syncStates = persister.getActivitySyncStatesForBui(userId, buiSerial, driveUnitSerial)
        return syncStates.getOrNull(0)
    }

    override fun saveSyncState(syncState: ActivitySyncState) {
        // This lookup decides between inserting a new state and updating the existing one for the
        // same user and serial pair.
        val existing = getSyncState(syncState.userId, syncState.buiSerial, syncState.driveUnitSerial)
        if (existing == null) {
            persister.insertActivitySyncState(syncState)
        } else {
            // The stored id is copied onto the incoming state, so the update targets the existing
            // record rather than whatever id the caller supplied.
            persister.updateActivitySyncState(syncState.copy(id = existing.id))
        }
    }
}
