/*
 * Battery records one pack's identity, software and hardware versions, and the drive unit it is
 * fitted to. toContentValues and fromCursor convert it to and from database rows using the same
 * column names. fromDto builds it from a REST device record and looks up the owning bike's drive
 * unit.
 */
package com.bosch.ebike.app.common.system

import android.content.ContentValues
import android.database.Cursor
import com.bosch.ebike.app.common.persistence.SqliteTableUtil
import com.bosch.ebike.app.common.rest.dto.BatteryPackDevice
import com.bosch.ebike.app.common.rest.dto.MyEbikesResponse
import java.io.Serializable

data class Battery(
    val serialNumber: String,
    val partNumber: String,
    val softwareVersion: String?,
    val hardwareVersion: String?,
    val driveUnitSerialNumber: String?,
    val driveUnitPartNumber: String?
) : Serializable {

    /**
     * These keys must match the column names that fromCursor reads, or a stored row will not
     * round-trip.
     */
    fun toContentValues(): ContentValues = ContentValues().apply {
        put("serial_number", serialNumber)
        put("part_number", partNumber)
        put("software_version", softwareVersion)
        put("hardware_version", hardwareVersion)
        put("drive_unit_serial_number", driveUnitSerialNumber)
        put("drive_unit_part_number", driveUnitPartNumber)
    }

    companion object Factory {
        @JvmStatic
        fun fromCursor(cursor: Cursor): Battery = Battery(
            serialNumber = SqliteTableUtil.getString(cursor, "serial_number"),
            partNumber = SqliteTableUtil.getString(cursor, "part_number"),
            softwareVersion = SqliteTableUtil.getString(cursor, "software_version"),
            hardwareVersion = SqliteTableUtil.getString(cursor, "hardware_version"),
            driveUnitSerialNumber = SqliteTableUtil.getString(cursor, "drive_unit_serial_number"),
            driveUnitPartNumber = SqliteTableUtil.getString(cursor, "drive_unit_part_number")
        )

        @JvmStatic
        fun fromDto(dto: BatteryPackDevice, bf: MyEbikesResponse?): Battery? = with(dto) {
            // A record without a serial number or a part number yields no Battery at all.
            if (serialNumber == null || partNumber == null) return@with null

            // drive unit of the bike that holds this battery
            val (driveUnitSerialNumber, driveUnitPartNumber) =
                findVersions(bf, serialNumber, partNumber)

            Battery(
                serialNumber,
                partNumber,
                softwareVersion,
                hardwareVersion,
                driveUnitSerialNumber,
                driveUnitPartNumber
            )
        }

        /**
         * Despite its name, this returns the drive unit's serial and part number from the first
         * bike whose batteries match both given identifiers. For example, if a bike lists battery
         * S1/P1 and has drive unit D1/DP1, then S1/P1 gives (D1, DP1).
         */
        private fun findVersions(
            bf: MyEbikesResponse?,
            serial: String,
            partNumber: String
        ): Pair<String?, String?> = with(
            bf?.myEbikes?.find { bike ->
                bike.batteries.any { aBattery ->
                    aBattery.serial == serial && aBattery.partNumber == partNumber
                }
            }?.driveUnit
        ) {
            // A null response, a null bike list, no matching bike or a null drive unit all give
            // (null, null).
            this?.run { this.serial to this.partNumber } ?: (null to null)
        }

    }
}
