/*
 * Event carrying the consumption data of a drive unit that was added.
 */
package com.bosch.ebike.app.nyon.consumption

data class DriveUnitConsumptionAddedEvent(val driveUnitConsumption: DriveUnitConsumption)
