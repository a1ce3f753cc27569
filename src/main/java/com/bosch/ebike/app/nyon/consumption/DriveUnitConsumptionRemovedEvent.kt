/*
 * Event carrying the consumption data of a drive unit that was removed.
 */
package com.bosch.ebike.app.nyon.consumption

data class DriveUnitConsumptionRemovedEvent(val driveUnitConsumption: DriveUnitConsumption)
