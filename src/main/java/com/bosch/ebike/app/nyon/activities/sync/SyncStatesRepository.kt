package com.bosch.ebike.app.nyon.activities.sync

import com.bosch.ebike.app.nyon.activities.ActivitySyncState

/**
 * Repository of activity sync states.
 */
interface SyncStatesRepository {

    /**
     * Retrieve all sync states of the given user.
     *
     * @param userId Username of the user logged in.
     * @return list of sync states
     */
    fun getSyncStates(userId: String): List<ActivitySyncState>

    /**
     * Returns the sync state for the given data and the given user.
     *
     * @param userId Username of the user logged in.
     * @param buiSerial BUI serial of the device
     * @param driveUnitSerial Drive Unit serial of the device
     * @return sync state for given serials and username, or null if not found.
     */
    fun getSyncState(userId: String, buiSerial: String, driveUnitSerial: String): ActivitySyncState?

    /**
     * Saves the provided sync state.
     *
     * @param syncState sync state to save.
     */
    fun saveSyncState(syncState: ActivitySyncState)
}
