/*
 * Declares the callback that hands device information to a listener.
 */
package com.bosch.ebike.app.common.ble.connection2

import com.bosch.ebike.app.common.ble.BoschBleDeviceInformation

interface DeviceInfoListener {
    fun onDeviceInfoReceived(deviceInfo: BoschBleDeviceInformation)
}
