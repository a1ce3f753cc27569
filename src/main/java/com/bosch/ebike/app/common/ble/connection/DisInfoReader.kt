/*
 * Drives the reading of device information after connection. startDeviceInfoRead finds the
 * service, fills the DisGattService queue and posts the first read to the connection's handler.
 * Each successful read callback for that service stores the value and triggers the next read
 * through processReadQueue, so only one read is outstanding at a time. When the queue is empty,
 * processReadQueue advances the connection state machine, publishes the collected values as the
 * connection's device information and releases the connection's request slot. A failed read
 * status, or five failed attempts to issue a read, is reported as a fatal connection error.
 */
package com.bosch.ebike.app.common.ble.connection

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.bosch.ebike.app.common.ble.BleStatusNames
import com.bosch.ebike.app.common.ble.BoschBleDeviceInformation
import com.bosch.ebike.app.common.util.AppLog

/**
 * Reads DIS (Device Information Service) data from a connected GATT server.
 * Manages the sequential characteristic reading queue and publishes the collected
 * device information once all characteristics have been read.
 */
class DisInfoReader {

    /**
     * Counts consecutive failed attempts to issue a read. It is always back at 0 when
     * processReadQueue returns, because it is reset both on success and on giving up.
     */
    private var retryCount = 0

    private val disService = DisGattService()

    fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
        closure: BleConnection,
    ) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Reads from any other service are only logged; they neither store a value nor advance
            // the queue.
            if (DisGattService.getServiceUuid() == characteristic.service.uuid ||
                DisGattService.getExtraUuid() == characteristic.service.uuid
            ) {
                AppLog.debug(TAG, "${disService.describeCharacteristic(characteristic)}")
                disService.storeCharacteristicValue(characteristic)
                // The next read is issued only after this one completed, because Android's
                // BluetoothGatt accepts one outstanding operation at a time.
                processReadQueue(gatt, closure)
            } else {
                AppLog.debug(TAG, "Read characteristic value: ${String(characteristic.value)}")
            }
        } else {
            AppLog.error(TAG, "Read characteristic failed, ${GattLogMessages.describeStatus(status)}")
            // Any failed read status ends the whole device-information read; a fixed status code
            // is passed on instead of the one received.
            closure.handleFatalError(BleStatusNames.getGattStatusName(-1003))
        }
    }

    fun startDeviceInfoRead(gatt: BluetoothGatt, closure: BleConnection): Boolean {
        // The extra service takes precedence; the standard service is used only when the extra one
        // is absent.
        var disGattService = gatt.getService(DisGattService.getExtraUuid())
        if (disGattService == null) {
            disGattService = gatt.getService(DisGattService.getServiceUuid())
        }
        if (disGattService != null) {
            closure.stateMachine.transitionTo(
                BleConnectionStateMachine.State.DiscoveringDisCharacteristics(gatt.device.address),
            )
            if (!disService.enqueueCharacteristics(disGattService)) {
                return false
            }
            // The first read runs later on the connection's handler. This method returns true once
            // the characteristics are queued, before any value is read.
            closure.handler.post { processReadQueue(gatt, closure) }
            return true
        }
        AppLog.errorAtDepth(TAG, "Could not find the 'GATT device information' service", 0)
        return false
    }

    private fun processReadQueue(gatt: BluetoothGatt, connection: BleConnection) {
        if (disService.hasPendingCharacteristics()) {
            var readCharacteristicSuccess = false
            // Each failed attempt sleeps 100 ms on the calling thread. For example, two rejected
            // reads and then an accepted one sleep 200 ms and reset retryCount to 0; five
            // rejections sleep 500 ms and then give up.
            while (!readCharacteristicSuccess && retryCount < 5) {
                if (readNextCharacteristic(gatt)) {
                    readCharacteristicSuccess = true
                    retryCount = 0
                } else {
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        AppLog.errorAtDepth(TAG, e.message, 0)
                    }
                }
            }
            // Giving up leaves the characteristic at the head of the queue; the count is reset so
            // that a later call starts from zero.
            if (!readCharacteristicSuccess) {
                AppLog.errorAtDepth(TAG, "Reading GATT device information failed", 0)
                retryCount = 0
                connection.handleFatalError(BleStatusNames.getGattStatusName(-1000))
            }
            return
        }
        // Reached once the queue is empty. If the service had none of the six characteristics, the
        // first posted call lands here at once and every value is "-".
        connection.stateMachine.transitionTo(
            BleConnectionStateMachine.State.DisCharacteristicsDiscovered(gatt.device.address),
        ).transitionTo(
            BleConnectionStateMachine.State.ServicesDiscovered(gatt.device.address),
        )
        val partNumber = disService.devicePartNumber
        val serialNumber = disService.deviceSerialNumber
        val hardwareVersion = disService.hardwareVersion
        val firmwareVersion = disService.bluetoothStackSoftwareVersion
        val softwareVersion = disService.softwareVersion
        connection.deviceInfo = BoschBleDeviceInformation(
            partNumber,
            serialNumber,
            hardwareVersion,
            firmwareVersion,
            softwareVersion,
        )
        // Clears the busy flag before asking the connection to start its next queued request.
        connection.setRequestInProgress(false)
        connection.processNextRequest()
    }

    /**
     * Peeks rather than polls, so a characteristic whose read was rejected stays queued for the
     * next attempt; an empty queue also counts as a failed attempt.
     */
    private fun readNextCharacteristic(gatt: BluetoothGatt): Boolean {
        val characteristic = disService.peekCharacteristic()
        if (characteristic == null || !gatt.readCharacteristic(characteristic)) {
            retryCount++
            AppLog.errorAtDepth(TAG, "gatt.readCharacteristic() failed, attempt no.: $retryCount", 0)
            return false
        }
        AppLog.debugAtDepth(TAG, "gatt.readCharacteristic() successful after $retryCount attempt(s)", 0)
        disService.pollCharacteristic()
        return true
    }

    companion object {
        private val TAG = DisInfoReader::class.java.simpleName
    }
}
