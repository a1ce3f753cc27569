/*
 * Extension helpers that turn an ActivitySyncState into ContentValues for its table and read a
 * string from a JSON object with a fallback.
 */
package com.bosch.ebike.app.nyon.activities

import android.content.ContentValues
import com.google.gson.JsonObject

fun ActivitySyncState.toContentValues(): ContentValues {
    val values = ContentValues()
    // The id is not written, so the row key is left to SQLite.
    values.put("user_id", userId)
    values.put("bui_serial", buiSerial)
    values.put("drive_unit_serial", driveUnitSerial)
    values.put("cached_until", cachedOnMobileUntil)
    values.put("uploaded_until", uploadedUntil)
    return values
}

fun JsonObject.getStringOrDefault(key: String, default: String): String {
    // Returns the default when the key is absent.
    return this.get(key)?.asString ?: default
}
