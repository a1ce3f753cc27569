package com.bosch.ebike.app.common.billing.event

/**
 * Carries an availability flag.
 */
class AvailabilityFlag(
        val available: Boolean
)
