package com.bosch.ebike.app.common.ble.scan

/**
 * Utility bean used to describe the data required for a ble device
 * to be considered as "Bosch ble device" while scanning.
 *
 */
data class BoschBleManufacturerData(private val ebikeComponentTypeId: Byte) {

    /**
     * Fixed for every instance; only the last payload byte varies with the component type.
     */
    val manufacturerId = 678
    val payload: ByteArray
        get() {
            // Always four bytes, the three signature bytes then the type id, e.g. 10 EB 00 05 for
            // id 5.
            return SIGNATURE_BYTES + ebikeComponentTypeId
        }

    companion object {
        // Prefix of the expected manufacturer data payload
        private val SIGNATURE_BYTES = byteArrayOf(
                0x10, 0xEB.toByte(), 0x00
        )
    }
}
