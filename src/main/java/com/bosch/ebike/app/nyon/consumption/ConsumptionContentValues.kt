package com.bosch.ebike.app.nyon.consumption

import android.content.ContentValues
import com.google.gson.Gson

/**
 * Converts the consumption data into a database row structure
 */
fun DriveUnitConsumption.toContentValues(): ContentValues {
    val contentValues = ContentValues()
    contentValues.put("drive_unit_serial", driveUnitSerial)
    // Stored as a JSON array, so fromCursor must read it back with the same shape.
    contentValues.put("consumption_data", Gson().toJson(consumptions))

    return contentValues
}
