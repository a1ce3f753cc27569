/*
 * Describes one stored activity chunk: the user and devices it came from, its timestamp and the
 * activity headers parsed from it. It can also be rebuilt from a database row.
 */
package com.bosch.ebike.app.nyon.activities

import android.database.Cursor
import com.bosch.ebike.app.common.persistence.SqliteTableUtil
import com.google.gson.Gson
import java.util.UUID

data class SyncRequest(val userId: String,
                       val buiSerial: String,
                       val driveUnitSerial: String,
                       val batteryPackList: String,
                       val timestamp: Long,
                       val activityHeaders: List<ActivityHeader>,
                       val id: String = UUID.randomUUID().toString() + userId + buiSerial + driveUnitSerial) {

    object SyncRequestFactory {
        fun fromCursor(source: Cursor): SyncRequest {
            // A TypeToken keeps the list's element type, which erasure would otherwise lose, so
            // Gson builds ActivityHeader objects.
            val settingsType = object : com.google.gson.reflect.TypeToken<List<ActivityHeader>>() {}.type
            val startTimes = Gson().fromJson<List<ActivityHeader>>(SqliteTableUtil.getString(source, "start_times"), settingsType)

            val userId = SqliteTableUtil.getString(source, "user_id")
            val buiSerial = SqliteTableUtil.getString(source, "bui_serial")
            val driveUnitSerial = SqliteTableUtil.getString(source, "drive_unit_serial")
            val batteryPackList = SqliteTableUtil.getString(source, "battery_packs")
            // The timestamp is written as a string and read back here as a long.
            val timestamp = SqliteTableUtil.getLong(source, "timestamp")
            val id = SqliteTableUtil.getString(source, "activity_id")

            return SyncRequest(userId, buiSerial, driveUnitSerial, batteryPackList, timestamp, startTimes, id)
        }
    }
}
