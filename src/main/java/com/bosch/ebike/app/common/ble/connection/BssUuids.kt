/*
 * Holds the fixed UUIDs of the BSS GATT service and its RX and TX characteristics, and turns them
 * into short log labels.
 */
package com.bosch.ebike.app.common.ble.connection

import java.util.UUID

object BssUuids {

    private val SERVICE_UUID = UUID.fromString("424F5343-4820-4253-5376-76012E002E00")

    private val RX_UUID =      UUID.fromString("424F5343-4820-4253-5320-20204D49534F")
    private val TX_UUID =      UUID.fromString("424F5343-4820-4253-5320-20204D4F5349")

    @JvmStatic
    fun getServiceUuid() = SERVICE_UUID

    fun getRxUuid() = RX_UUID

    fun getTxUuid() = TX_UUID

    private fun characteristicName(uuid: UUID) = when (uuid) {
        TX_UUID -> "TX_CHARACTERISTIC"
        RX_UUID -> "RX_CHARACTERISTIC"
        else -> "UNKNOWN"
    }

    /**
     * Only RX and TX are named; any other UUID, the service UUID included, gives "BSS::UNKNOWN".
     */
    fun describeUuid(uuid: UUID) = "BSS::" + characteristicName(uuid)
}
