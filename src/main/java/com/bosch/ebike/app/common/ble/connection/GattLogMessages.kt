/*
 * Builds the readable text logged for GATT descriptor writes, connection and operation status
 * codes, and notification setup. UUIDs are mostly rendered through GattLogger.describeUuid and
 * status codes through BleStatusNames, so each message pairs the raw number with its name.
 */
package com.bosch.ebike.app.common.ble.connection

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.bosch.ebike.app.common.ble.BleStatusNames
import com.bosch.ebike.app.common.ble.GattLogger
import com.bosch.ebike.app.common.communication.mcsp.logging.ByteUtils

object GattLogMessages {

    fun describeDescriptorWrite(
        descriptor: BluetoothGattDescriptor,
        status: Int,
        success: Boolean
    ): String {
        // A success prints the written bytes as hex, while a failure prints the status code and
        // its name instead of the value.
        return if (success) {
            val uuidDesc = GattLogger.describeUuid(descriptor.uuid)
            val value = ByteUtils.toHex(descriptor.value)
            "Data written to descriptor: $uuidDesc, value: $value"
        } else {
            val uuidDesc = GattLogger.describeUuid(descriptor.uuid)
            val statusDesc = describeStatus(status)
            "Writing descriptor: $uuidDesc failed, $statusDesc"
        }
    }

    /**
     * Looks the code up as a disconnect reason, while describeStatus looks the same number up as a
     * GATT status.
     */
    fun describeConnectionStatus(status: Int): String {
        return "connection status: $status (${BleStatusNames.getGattDisconnectReasonName(status)})"
    }

    fun describeStatus(status: Int): String {
        return "status: $status (${BleStatusNames.getGattStatusName(status)})"
    }

    /**
     * Prints the raw characteristic UUID rather than the GattLogger label used by the other
     * messages.
     */
    fun describeNotificationSetting(characteristic: BluetoothGattCharacteristic, state: Boolean): String {
        return if (state) {
            "Setting characteristic NOTIFICATION for '${characteristic.uuid}' successful"
        } else {
            "Setting characteristic NOTIFICATION for '${characteristic.uuid}' failed"
        }
    }

    fun describeDescriptorWriteForCharacteristic(
        descriptor: BluetoothGattDescriptor,
        characteristic: BluetoothGattCharacteristic,
        state: Boolean
    ): String {
        // A true flag is worded as the write being INITIATED, not as a completed write.
        return if (state) {
            "Writing descriptor '${GattLogger.describeUuid(descriptor.uuid)}' for '${GattLogger.describeUuid(characteristic.uuid)}' successfully INITIATED"
        } else {
            "Writing descriptor '${GattLogger.describeUuid(descriptor.uuid)}' for '${GattLogger.describeUuid(characteristic.uuid)}' failed to INITIATE"
        }
    }

}
