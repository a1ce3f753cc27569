/*
 * Snapshot pairing a bike serial with its battery level, timestamp and lock-service state.
 */
package com.bosch.ebike.app.common.system

data class BikeExtra(
    val bikeSerial: String,
    val batteryLevel: Int,
    val timeStamp: Long,
    val lockServiceStatus : LockServiceStatus,
    val lockServiceBuiName: String?
)
