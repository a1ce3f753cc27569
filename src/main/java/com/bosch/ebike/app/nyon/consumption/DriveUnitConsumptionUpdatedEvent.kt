/*
 * Event carrying a drive unit's consumption data before and after an update.
 */
package com.bosch.ebike.app.nyon.consumption

data class DriveUnitConsumptionUpdatedEvent(
        val before: DriveUnitConsumption,
        val after: DriveUnitConsumption
)
