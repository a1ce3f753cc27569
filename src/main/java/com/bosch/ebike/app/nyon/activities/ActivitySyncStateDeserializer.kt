/*
 * Builds an ActivitySyncState from a JSON object and fills the first two constructor arguments
 * with fixed values, -1 and an empty string, instead of reading them from the JSON.
 */
package com.bosch.ebike.app.nyon.activities

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

/**
 * @suppress
 */
internal class ActivitySyncStateDeserializer : JsonDeserializer<ActivitySyncState> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ActivitySyncState {
        val jsonObject = json as JsonObject
        // The two serials are read with no default, so an absent key leaves get returning null and
        // asString throws.
        return ActivitySyncState(
                -1,
                "",
                jsonObject.getStringOrDefault("activity_data_uploaded_until", ""),
                jsonObject.get("drive_unit_serial").asString,
                jsonObject.get("bui_serial").asString,
                jsonObject.getStringOrDefault("activity_data_cached_until", "")
        )
    }

}
