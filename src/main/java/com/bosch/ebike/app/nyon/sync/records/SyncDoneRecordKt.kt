/*
 * Converts sync records for storage and upload: ContentValues write the timestamp as text, the
 * same form Factory.fromCursor parses back, and toRestItems maps records to BuiSyncInfo DTOs.
 */
@file:JvmName("SyncDoneRecordKt")

package com.bosch.ebike.app.nyon.sync.records

import android.content.ContentValues
import com.bosch.ebike.app.common.rest.dto.BuiSyncInfo

fun SyncDoneRecord.toList() = listOf(this)

fun SyncDoneRecord.toContentValues(): ContentValues {
    val contentValues = ContentValues()
    contentValues.put("bui_serial", encodedBuiSerial)
    contentValues.put("timestamp", "$timestamp")
    return contentValues
}

fun List<SyncDoneRecord>.toRestItems(): List<BuiSyncInfo> {
    // Destructuring follows the data class order, serial then timestamp, while BuiSyncInfo takes
    // the timestamp string first.
    return map { (encodedBuiSerial, timestamp) ->
        BuiSyncInfo("$timestamp", encodedBuiSerial)
    }
}
