package com.bosch.ebike.app.nyon.activities.sync

import com.bosch.ebike.app.nyon.activities.SyncRequest

/**
 * Repository of activity sync requests.
 */
interface SyncRequestsRepository {

    /**
     * Returns the sync requests for the given user
     *
     * @param userId Username of the user logged in.
     * @return list of sync requests for the given user.
     */
    fun getSyncRequests(userId: String): List<SyncRequest>

    /**
     * Deletes the given sync request.
     *
     * @param id id of the sync request to delete.
     * @return number of deleted rows.
     */
    fun deleteSyncRequest(id: String): Int

    /**
     * Saves the given sync request.
     *
     * @param request The sync request to save.
     * @return `true` if the sync request has been stored.
     */
    fun saveSyncRequest(request: SyncRequest): Boolean

    /**
     * Deletes the stored sync requests of the given user, BUI and drive unit up to the given position.
     *
     * @param userId User id of the sync requests
     * @param buiSerial BUI serial of the sync requests
     * @param driveUnitSerial Drive Unit serial of the sync requests
     * @param ack Position up to which the activities have been synced
     * @return Number of affected rows
     */
    fun deleteSyncRequestsBefore(userId: String, buiSerial: String, driveUnitSerial: String, ack: Long): Int
}
