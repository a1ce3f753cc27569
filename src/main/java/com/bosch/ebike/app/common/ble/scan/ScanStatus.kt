package com.bosch.ebike.app.common.ble.scan

/**
 * Both the start and the stop operations return these values, so OK also means a stop succeeded.
 */
enum class ScanStatus {
    /**
     * Scanning started
     */
    OK,
    /**
     * Already scanning
     */
    SCANNING,
    /**
     * missing permissions to do scanning
     */
    NEED_PERMISSION,
    /**
     * Bluetooth is off
     */
    BT_OFF,
    /**
     * Unexpected status
     */
    UNKNOWN
}
