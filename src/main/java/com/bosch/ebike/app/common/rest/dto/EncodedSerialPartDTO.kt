/*
 * Gson payload pairing a part number with an encoded serial number; both fields are private, so
 * other code cannot read them back.
 */
package com.bosch.ebike.app.common.rest.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EncodedSerialPartDTO(
    /**
     * encoded serial number of the part
     */
    @Expose
    @SerializedName("encoded_serial_number")
    private val encodedSerialNumber: String,

    /**
     * part number
     */
    @Expose
    @SerializedName("part_number")
    private val partNumber: String
)
