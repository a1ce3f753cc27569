/*
 * Gson payload identifying a battery pack by serial and part number, written under snake_case JSON
 * keys.
 */
package com.bosch.ebike.app.common.rest.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AppBatteryPackRemovalDTO(

    @Expose
    @SerializedName("serial_number")
    private val serialNumber: String,
    @Expose
    @SerializedName("part_number")
    private val partNumber: String
)
