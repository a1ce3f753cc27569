package com.bosch.ebike.app.common.locations.geocoding

/**
 * Issued when the set of imposed location restrictions has changed.
 */
object ProvidersChangedEvent
