/*
 * Converts a SyncRequest into ContentValues whose column names match those read by
 * SyncRequestFactory.fromCursor.
 */
package com.bosch.ebike.app.nyon.activities

import android.content.ContentValues
import com.google.gson.Gson

fun SyncRequest.toContentValues(): ContentValues {
    val values = ContentValues()
    values.put("activity_id", id)
    values.put("user_id", userId)
    values.put("bui_serial", buiSerial)
    values.put("drive_unit_serial", driveUnitSerial)
    values.put("battery_packs", batteryPackList)
    values.put("timestamp", timestamp.toString())
    // The headers are stored as one JSON string, which fromCursor decodes again.
    values.put("start_times", Gson().toJson(activityHeaders))
    return values
}
