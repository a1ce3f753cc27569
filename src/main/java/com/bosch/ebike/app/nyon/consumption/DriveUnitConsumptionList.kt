/*
 * Wraps all drive unit consumption entries as one value. It can be built from the REST response
 * through the per-unit mappers or parsed directly from a Gson JSON object.
 */
package com.bosch.ebike.app.nyon.consumption

import com.bosch.ebike.app.common.rest.dto.DriveUnitConsumptionResponse
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Data class representing a list of drive unit consumptions.
 */
data class DriveUnitConsumptionList(

    @SerializedName("drive_unit_consumption_list")
    val driveUnitConsumptionList: List<DriveUnitConsumption>
) {

    object Mapper {

        fun fromDto(source: DriveUnitConsumptionResponse): DriveUnitConsumptionList {
            // A null list in the response becomes an empty list, which hasConsumptions then
            // reports as false.
            return DriveUnitConsumptionList(source.driveUnitConsumptionList?.map {
                DriveUnitConsumption.Mapper.fromDto(
                    it
                )
            } ?: emptyList())
        }

        fun fromJson(source: JsonObject): DriveUnitConsumptionList {
            // Direct parsing depends on the JSON object carrying the drive_unit_consumption_list
            // key named by the SerializedName annotation.
            return Gson().fromJson(source, DriveUnitConsumptionList::class.java)
        }
    }
}
