/*
 * Holds one assist level's list of consumption values under Gson field names, and maps the REST
 * entry into it.
 */
package com.bosch.ebike.app.nyon.consumption

import com.bosch.ebike.app.common.rest.dto.ConsumptionEntry
import com.google.gson.annotations.SerializedName

/**
 * Represents the consumption table for one eco mode level.
 */
data class Consumption(

    @SerializedName("level")
    val level: Int,

    @SerializedName("values")
    val values: List<Double>
) {

    object Mapper {

        /**
         * A null values list in the DTO becomes an empty list, so values is never null after
         * mapping.
         */
        fun fromDto(source: ConsumptionEntry) =
            Consumption(source.level, source.values?.map { it } ?: emptyList())
    }
}
