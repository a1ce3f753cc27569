package com.bosch.ebike.app.common.rest.mapper

/**
 * Enum for the bike type.
 *
 */
internal enum class BikeType(val code: Int) {
    /**
     * The code values are the integers sent in the DTO type field.
     */
    PEDELEC(0),
    SPORT(1),
    SPEED_BIKE(2)
}
