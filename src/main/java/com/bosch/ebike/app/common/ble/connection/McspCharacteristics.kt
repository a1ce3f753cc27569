package com.bosch.ebike.app.common.ble.connection

import java.util.UUID

/**
 * Helper for defining the basic MCSP GATT service
 */
object McspCharacteristics {

    @JvmField
    val MCSP_SERVICE_UUID: UUID = UUID.fromString("")

    private val TX_UUID: UUID = UUID.fromString("")

    private val RX_UUID: UUID = UUID.fromString("")

    private val SERVER_META_UUID: UUID = UUID.fromString("")

    /**
     * Fetch the UUID for the TX MCSP messages
     */
    fun getTxUuid(): UUID = TX_UUID

    /**
     * Fetch the UUID for the RX MCSP messages
     */
    fun getRxUuid(): UUID = RX_UUID

    /**
     * Fetch the UUID for the MCSP meta information
     */
    fun getServerMetaUuid(): UUID = SERVER_META_UUID

    private fun describeUuid(uuid: UUID): String {
        return when (uuid) {
            TX_UUID -> "TX_CHARACTERISTIC"
            RX_UUID -> "RX_CHARACTERISTIC"
            SERVER_META_UUID -> "SERVER_META_INFORMATION_CHARACTERISTIC"
            else -> "UNKNOWN"
        }
    }

    fun toDisplayName(uuid: UUID): String {
        return "${describeUuid(uuid)}"
    }
}
