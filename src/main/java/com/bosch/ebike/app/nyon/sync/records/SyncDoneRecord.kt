/*
 * Holds one completed sync entry, an encoded BUI serial and a timestamp; Factory reads it from a
 * cursor row that stores the timestamp as text.
 */
package com.bosch.ebike.app.nyon.sync.records

import android.database.Cursor
import com.bosch.ebike.app.common.persistence.SqliteTableUtil

data class SyncDoneRecord(val encodedBuiSerial: String, val timestamp: Long) {
    object Factory {
        fun fromCursor(source: Cursor): SyncDoneRecord {
            val buiSerial = SqliteTableUtil.getString(source, "bui_serial")
            val timestampString = SqliteTableUtil.getString(source, "timestamp")
            // toLong throws NumberFormatException if the stored timestamp text is not a whole
            // number.
            return SyncDoneRecord(buiSerial, timestampString.toLong())
        }
    }
}
