/*
 * Holds one drive unit's consumption tables. It builds them either from the REST report or from a
 * database row whose consumption_data column stores the tables as Gson JSON. The toContentValues
 * extension writes those same two columns, so the column names here must stay in step with it.
 */
package com.bosch.ebike.app.nyon.consumption

import android.database.Cursor
import com.bosch.ebike.app.common.persistence.SqliteTableUtil
import com.bosch.ebike.app.common.rest.dto.ConsumptionReport
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * Data class representing the consumption data for one drive unit.
 */
data class DriveUnitConsumption(

    @SerializedName("drive_unit_serial")
    val driveUnitSerial: String,

    @SerializedName("consumptions")
    val consumptions: List<Consumption>
) {

    object Mapper {

        fun fromDto(source: ConsumptionReport): DriveUnitConsumption {
            // A null consumptions list in the report maps to an empty list, and each entry goes
            // through the per-level mapper.
            return DriveUnitConsumption(source.driveUnitSerial, source.consumptions?.map {
                Consumption.Mapper.fromDto(
                    it
                )
            } ?: emptyList())
        }

        /**
         * Reads the consumption data of one drive unit from a database cursor row.
         */
        fun fromCursor(source: Cursor): DriveUnitConsumption {
            val driveUnitSerial = SqliteTableUtil.getString(source, "drive_unit_serial")

            val dataJson = SqliteTableUtil.getString(source, "consumption_data")
            // The TypeToken keeps the List<Consumption> element type, which Gson needs in order to
            // build Consumption objects instead of generic maps.
            val consumptionsType = object : TypeToken<List<Consumption>>() {

            }.type
            val consumptions = Gson().fromJson<List<Consumption>>(dataJson, consumptionsType)

            return DriveUnitConsumption(driveUnitSerial, consumptions)
        }
    }
}
