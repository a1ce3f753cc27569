/*
 * Holds the per-user, per-device record of how far activity data has been cached on the phone and
 * uploaded. It can be built from a database cursor row or from a freshly stored SyncRequest.
 */
package com.bosch.ebike.app.nyon.activities

import android.database.Cursor
import com.bosch.ebike.app.common.persistence.SqliteTableUtil
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ActivitySyncState(val id: Int = -1,
                             val userId: String,
                             @Expose @SerializedName("activity_data_uploaded_until") val uploadedUntil: String,
                             @Expose @SerializedName("drive_unit_serial") val driveUnitSerial: String,
                             @Expose @SerializedName("bui_serial") val buiSerial: String,
                             @Expose @SerializedName("activity_data_cached_until") val cachedOnMobileUntil: String) {
    companion object {
        /**
         * Column names for querying the sync-state table; rowid is SQLite's implicit row key.
         */
        val columnNames = arrayOf("rowid", "user_id", "drive_unit_serial", "bui_serial", "cached_until", "uploaded_until")
    }

    object ActivitySyncStateFactory {
        fun fromCursor(source: Cursor): ActivitySyncState {
            val id = SqliteTableUtil.getInt(source, "rowid")
            val userId = SqliteTableUtil.getString(source, "user_id")
            val buiSerial = SqliteTableUtil.getString(source, "bui_serial")
            val driveUnitSerial = SqliteTableUtil.getString(source, "drive_unit_serial")
            // Both marks are read as longs and then turned into strings, so a stored 0 becomes
            // "0".
            val cachedUntil = SqliteTableUtil.getLong(source, "cached_until").toString()
            val uploadedUntil = SqliteTableUtil.getLong(source, "uploaded_until").toString()

            return ActivitySyncState(id, userId, uploadedUntil, driveUnitSerial, buiSerial, cachedUntil)
        }

        fun fromSyncRequest(source: SyncRequest): ActivitySyncState {
            val userId = source.userId
            val buiSerial = source.buiSerial
            val driveUnitSerial = source.driveUnitSerial
            val cachedOnMobileUntil = source.timestamp.toString()
            // A new state has uploaded nothing yet, and its id keeps the default of -1.
            val uploadedUntil = "0"

            return ActivitySyncState(userId = userId, buiSerial = buiSerial, driveUnitSerial = driveUnitSerial, uploadedUntil = uploadedUntil, cachedOnMobileUntil = cachedOnMobileUntil)
        }
    }

}
