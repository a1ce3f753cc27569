package com.bosch.ebike.app.common.event.ble

/**
 * Posted when the BLE layer reports that the bond with the device at bleAddress is gone.
 */
data class EventBusDeviceUnbonded(val bleAddress: String)
