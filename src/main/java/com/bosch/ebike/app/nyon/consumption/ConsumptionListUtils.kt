/*
 * Extension helpers that check a consumption list for entries and convert it to the REST DTO or to
 * a Gson JSON array.
 */
package com.bosch.ebike.app.nyon.consumption

import com.bosch.ebike.app.common.rest.dto.DriveUnitConsumptionResponse
import com.google.gson.Gson
import com.google.gson.JsonArray

fun DriveUnitConsumptionList.hasConsumptions(): Boolean = !driveUnitConsumptionList.isEmpty()

fun DriveUnitConsumptionList.toDto(): DriveUnitConsumptionResponse {
    val gson = Gson()
    // The DTO is built by serializing this list to JSON and parsing it back, so both classes must
    // use matching serialized field names.
    return gson.fromJson<DriveUnitConsumptionResponse>(
        gson.toJson(this),
        DriveUnitConsumptionResponse::class.java
    )
}

fun DriveUnitConsumptionList.toJsonArray(): JsonArray {
    return Gson().toJsonTree(driveUnitConsumptionList).asJsonArray
}
