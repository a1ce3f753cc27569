/*
 * Defines the JSON shape that carries activity sync states, optional snapshot states, a source and
 * an API version.
 */
package com.bosch.ebike.app.nyon.activities

import com.google.gson.annotations.SerializedName

data class SyncState(@SerializedName("source") val source: String = "",
                     @SerializedName("api_version") val apiVersion: String = "",
                     @SerializedName("activity_sync_states") val activitySyncStates: List<ActivitySyncState>,
                     @SerializedName("snapshot_sync_states") val snapshotSyncStates: List<Any>? = null) {
    /**
     * The empty companion object lets companion extension functions be declared on SyncState.
     */
    companion object
}
