/*
 * Handles the proprietary MCSP service on a connected GATT. startMcspInit moves the state machine
 * through discovery to enabling notifications. It sets the TX characteristic to write without
 * response and asks the connection to enable notifications on RX. readServerMetaInfo issues one
 * read of the server meta characteristic. When the service is found, both methods release the
 * connection's request slot and start its next request right after issuing their GATT calls, not
 * when the results arrive. The callbacks only log: read results are printed as hex, and each
 * change event is classified as an indication or checked to come from RX.
 */
package com.bosch.ebike.app.common.ble.connection

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.bosch.ebike.app.common.communication.mcsp.logging.ByteUtils
import com.bosch.ebike.app.common.util.AppLog

/**
 * Handles MCSP (Bosch proprietary protocol) GATT operations including
 * characteristic reading, change notifications, and notification enabling.
 */
class McspGattHandler {

    /**
     * Only logs. The value is not stored or passed on, and a failed status is not escalated to the
     * connection.
     */
    fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
        closure: BleConnection,
    ) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            AppLog.debugAtDepth(TAG, "Read characteristic value: '${ByteUtils.toHex(characteristic.value)}'", 0)
        } else {
            AppLog.errorAtDepth(TAG, "Read characteristic failed, ${GattLogMessages.describeStatus(status)}", 0)
        }
    }

    fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        closure: BleConnection,
    ) {
        val isIndication: Boolean
        // The locally held value of the client characteristic configuration descriptor shows which
        // mode was enabled.
        val descriptor = characteristic.getDescriptor(BleConnection.clientCharacteristicConfigUuid)
        // Anything other than an explicit notification value in the client config descriptor counts as indication
        isIndication = descriptor != null &&
            descriptor.value != null &&
            descriptor.value.size == 2 &&
            descriptor.value[0] != 0x01.toByte()

        // For example, a descriptor value of [0x02, 0x00] is treated as an indication and [0x01,
        // 0x00] as a notification. A missing descriptor or a value of any other length also counts
        // as a notification.
        if (isIndication) {
            val value = characteristic.value
            AppLog.debugAtDepth(TAG, "'INDICATION' received from: ${characteristic.uuid}, value: ${ByteUtils.toHex(value)}", 0)
        } else {
            characteristic.value
            // A notification from any characteristic other than RX is logged as an error; an RX
            // notification gets no further handling in this method.
            if (characteristic.uuid != McspCharacteristics.getRxUuid()) {
                AppLog.errorAtDepth(TAG, "Got non-supported RX_CHARACTERISTIC event (NOT expected): ${characteristic.uuid}", 0)
            }
        }
    }

    /**
     * Returns whether the read request was accepted; the meta value arrives later through
     * onCharacteristicRead, which only logs it.
     */
    fun readServerMetaInfo(gatt: BluetoothGatt, closure: BleConnection): Boolean {
        var result: Boolean
        val mcspService = gatt.getService(McspCharacteristics.MCSP_SERVICE_UUID)
        if (mcspService != null) {
            val metaChar = mcspService.getCharacteristic(McspCharacteristics.getServerMetaUuid())
            if (metaChar == null || !gatt.readCharacteristic(metaChar)) {
                AppLog.errorAtDepth(TAG, "gatt.readCharacteristic() failed", 0)
                result = false
            } else {
                AppLog.debugAtDepth(TAG, "gatt.readCharacteristic() successful", 0)
                result = true
            }
            // Released even when the read could not be issued, so a failed meta read does not hold
            // up the request queue.
            closure.setRequestInProgress(false)
            closure.processNextRequest()
        } else {
            AppLog.errorAtDepth(TAG, "Could not find the 'MCSP' GATT service", 0)
            result = false
        }
        return result
    }

    /**
     * The state moves to DiscoveringMcspCharacteristics before the service lookup, so a missing
     * service leaves the machine in that state and does not release the request slot here.
     */
    fun startMcspInit(gatt: BluetoothGatt, closure: BleConnection): Boolean {
        var result: Boolean
        closure.stateMachine.transitionTo(
                BleConnectionStateMachine.State.DiscoveringMcspCharacteristics(gatt.device.address)
        )
        val mcspService = gatt.getService(McspCharacteristics.MCSP_SERVICE_UUID)
        if (mcspService != null) {
            configureCharacteristics(gatt, closure)
            closure.setRequestInProgress(false)
            closure.processNextRequest()
            result = true
        } else {
            AppLog.errorAtDepth(TAG, "Could not find the 'MCSP' GATT service", 0)
            result = false
        }
        return result
    }

    /**
     * Expects the MCSP service to exist, which startMcspInit has checked. A missing TX or RX
     * characteristic is logged, but the state still advances to EnablingNotifications and only the
     * characteristics present are configured.
     */
    private fun configureCharacteristics(gatt: BluetoothGatt, connection: BleConnection) {
        val mcspService = gatt.getService(McspCharacteristics.MCSP_SERVICE_UUID)
        val txCharacteristic = mcspService.getCharacteristic(McspCharacteristics.getTxUuid())
        val rxCharacteristic = mcspService.getCharacteristic(McspCharacteristics.getRxUuid())
        if ((txCharacteristic == null) || (rxCharacteristic == null)) {
            AppLog.errorAtDepth(TAG, "Could not find expected 'MCSP' gatt service characteristics", 0)
        }
        connection.stateMachine.transitionTo(
                BleConnectionStateMachine.State.McspCharacteristicsDiscovered(gatt.device.address)
        ).transitionTo(
                BleConnectionStateMachine.State.EnablingNotifications(gatt.device.address)
        )
        // With write without response, TX writes complete without waiting for an acknowledgement
        // from the remote device.
        txCharacteristic?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        rxCharacteristic?.let { connection.enableNotifications(gatt, it) }
    }

    companion object {
        private val TAG = McspGattHandler::class.java.simpleName
    }
}
