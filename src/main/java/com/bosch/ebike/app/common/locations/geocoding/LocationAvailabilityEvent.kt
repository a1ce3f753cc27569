package com.bosch.ebike.app.common.locations.geocoding

/**
 * Event about the availability of the location.
 *
 * @param locationAvailable a boolean flag indicating if the location is available.
 */
data class LocationAvailabilityEvent(val locationAvailable: Boolean)
