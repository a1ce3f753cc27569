/*
 * Turns numeric Bluetooth connection, bond, GATT status and GATT disconnect codes into readable
 * names for logs. Each method is a single when lookup over Android constants and raw numbers, with
 * a fallback text for unmatched values. The negative values in getGattStatusName stand for GATT
 * calls that failed locally, not for statuses reported by the stack.
 */
package com.bosch.ebike.app.common.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile

object BleStatusNames {
    private val TAG = BleStatusNames::class.java.simpleName

    /**
     * Any value outside the four profile states also reads as DISCONNECTED, so in logs an
     * unexpected state looks the same as a real disconnect.
     */
    fun getConnectionStateName(state: Int): String {
        when (state) {
            BluetoothProfile.STATE_DISCONNECTED -> return "DISCONNECTED"
            BluetoothProfile.STATE_CONNECTING -> return "CONNECTING"
            BluetoothProfile.STATE_CONNECTED -> return "CONNECTED"
            BluetoothProfile.STATE_DISCONNECTING -> return "DISCONNECTING"
            else -> return "DISCONNECTED"
        }
    }

    fun getBondStateName(state: Int): String {
        when (state) {
            BluetoothDevice.BOND_NONE -> return "BOND_NONE"
            BluetoothDevice.BOND_BONDED -> return "BOND_BONDED"
            BluetoothDevice.BOND_BONDING -> return "BOND_BONDING"
            else -> return "UNKNOWN"
        }
    }

    /**
     * @param status numeric value
     * @return readable status name, "UNKNOWN" for unknown values
     */
    fun getGattStatusName(status: Int): String {
        // Branches mix SDK constants with raw numbers. Kotlin takes the first matching branch, so
        // order matters only if a raw value equals a constant listed earlier.
        when (status) {
            BluetoothGatt.GATT_SUCCESS -> return "SUCCESS"
            0x01 -> return "GATT attribute handle given was not valid on server"
            BluetoothGatt.GATT_READ_NOT_PERMITTED -> return "GATT attribute cannot be read"
            BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> return "GATT attribute cannot be written"
            0x04 -> return "GATT attribute PDU was invalid"
            BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> return "GATT attribute requires authentication before it can be read or written"
            BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> return "GATT attribute server does not support the request received from the client"
            BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> return "GATT attribute requires encryption before it can be read or written"
            BluetoothGatt.GATT_INVALID_OFFSET -> return "GATT offset specified was past the end of the attribute"
            0x08 -> return "GATT attribute requires authorization before it can be read or written"
            BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH -> return "GATT attribute value length is invalid for the operation"
            BluetoothGatt.GATT_CONNECTION_CONGESTED -> return "GATT connection congested"
            BluetoothGatt.GATT_FAILURE -> return "GATT FAILURE - probably too many open connections"

            0x3a -> return "GATT controller busy"
            0x3b -> return "GATT unacceptable connection interval"
            0x09 -> return "GATT too many prepare writes have been queued"
            0x0a -> return "GATT attribute not found within the given attribute handle range"
            0x0b -> return "GATT attribute cannot be read or written using the Read Blob Request"
            0x0c -> return "GATT encryption key size used for encrypting this link is insufficient"
            0x0e -> return "GATT unlikely error occurred"
            0x11 -> return "GATT insufficient resources to complete the request"
            0x10 -> return "GATT attribute type is not a supported grouping attribute as defined by a higher layer specification"

            0x8c -> return "GATT service started"
            0x8d -> return "GATT encrypted no MITM"
            0x8e -> return "GATT not encrypted"
            0x81 -> return "GATT internal error"
            0x82 -> return "GATT wrong state"
            0x83 -> return "GATT db full"
            0x84 -> return "GATT busy"
            0x85 -> return "GATT error"
            0x86 -> return "GATT cmd started"
            0x87 -> return "GATT illegal parameter"
            0x88 -> return "GATT pending"
            0x89 -> return "GATT authorization failed"
            0x8a -> return "GATT more"
            0x8b -> return "GATT invalid configuration"
            0x80 -> return "GATT no resources"
            0xfe -> return "GATT procedure in progress"
            0xff -> return "GATT value out of range"

            0xfd -> return "GATT CCCD configure error"

            // pseudo status codes for gatt calls that failed locally
            -1000 -> return "gatt.readCharacteristic() failed (returned false)"
            -1001 -> return "gatt.writeDescriptor() failed (returned false)"
            -1002 -> return "gatt.setCharacteristicNotification failed (returned false)"
            -1003 -> return "gatt.discoverServices() failed"
            -1004 -> return "gatt.writeCharacteristic() failed"
            -1005 -> return "gatt.connect() failed"

            // Written in decimal, unlike its neighbours; it equals the 0x22 in
            // getGattDisconnectReasonName, which has a similar LMP timeout name.
            34 -> return "GATT connection LMP timeout"
            else -> return "UNKNOWN"
        }
    }

    /**
     * BLE disconnect reasons.
     */
    fun getGattDisconnectReasonName(status: Int): String {
        // The same number can mean something else here than in getGattStatusName: 0x08 reads as
        // connection timeout here but as requiring authorization there. Callers must pick the
        // method that matches where the code came from.
        when (status) {
            BluetoothGatt.GATT_SUCCESS -> return "SUCCESS"
            0x1 -> return "GATT general L2CAP failure"
            0x08 -> return "GATT connection timeout"
            0x13 -> return "GATT connection terminated by peer user"
            0x16 -> return "GATT connection terminated by local host"
            0x22 -> return "GATT connection failed for LMP response timeout"
            0x3d -> return "Connection terminated due to MIC (Message Integrity Check) failure"
            0x3e -> return "GATT connection failed to establish"
            0x85 -> return "GATT ERROR (probably device not reachable)"
            0x100 -> return "GATT L2CAP connection cancelled"
            else -> return "UNKNOWN"
        }
    }
}
