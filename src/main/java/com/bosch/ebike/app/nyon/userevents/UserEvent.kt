/*
 * Holds one user event as three strings, with JSON names equal to the field names, and rebuilds
 * one from a database cursor row.
 */
package com.bosch.ebike.app.nyon.userevents

import android.database.Cursor
import com.bosch.ebike.app.common.persistence.SqliteTableUtil
import com.google.gson.annotations.SerializedName

data class UserEvent(@SerializedName("payload") val payload: String,
                     @SerializedName("timestamp") val timestamp: String,
                     @SerializedName("type") val type: String) {

    object CursorFactory {

        /**
         * Reads the cursor's current row by column name, so the cursor must already be positioned
         * on a row containing these three columns.
         */
        fun fromCursor(source: Cursor): UserEvent {
            val payload = SqliteTableUtil.getString(source, "payload")
            val timestamp = SqliteTableUtil.getString(source, "timestamp")
            val type = SqliteTableUtil.getString(source, "type")

            return UserEvent(payload, timestamp, type)
        }
    }
}
