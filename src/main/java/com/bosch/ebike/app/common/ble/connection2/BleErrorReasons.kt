/*
 * Turns a numeric BLE failure reason into a log string, giving known negative codes fixed names
 * and passing other values to the GATT status name lookup.
 */
package com.bosch.ebike.app.common.ble.connection2

import com.bosch.ebike.app.common.ble.BleStatusNames

object BleErrorReasons {
    fun describeReason(reason: Int): String {

        val id = when (reason) {
            -1 -> "REASON_DEVICE_DISCONNECTED"
            -2 -> "REASON_DEVICE_NOT_SUPPORTED"
            -3 -> "REASON_NULL_ATTRIBUTE"
            -4 -> "REASON_REQUEST_FAILED"
            -5 -> "REASON_TIMEOUT"
            -100 -> "REASON_BLUETOOTH_DISABLED"

            else -> BleStatusNames.getGattStatusName(reason)
        }

        // For example, -5 yields "-5 (REASON_TIMEOUT)".
        return "$reason ($id)"
    }
}
