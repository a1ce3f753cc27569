/*
 * Converts a UserEvent into database ContentValues, keyed by the same columns fromCursor reads,
 * and into the MessageDTO that the uploader posts.
 */
@file:JvmName("UserEventKt")

package com.bosch.ebike.app.nyon.userevents

import android.content.ContentValues
import com.bosch.ebike.app.common.rest.dto.MessageDTO

fun UserEvent.toContentValues(): ContentValues {
    return ContentValues().apply {
        put("payload", payload)
        put("timestamp", timestamp)
        put("type", type)
    }
}

fun UserEvent.toRestModel() = MessageDTO(payload, timestamp, type)
