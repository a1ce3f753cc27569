/*
 * Runs the BSS step of service discovery on a connected GATT. It moves the connection's state
 * machine into BSS discovery. If the service is present, it walks the state back to
 * ServicesDiscovered, clears the request flag and calls processNextRequest, returning true.
 */
package com.bosch.ebike.app.common.ble.connection

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.bosch.ebike.app.common.util.AppLog

class BssServiceDiscoverer {

    companion object {
        private val TAG = BssServiceDiscoverer::class.java.simpleName
    }

    fun discoverBssService(
        gatt: BluetoothGatt,
        closure: BleConnection
    ): Boolean {

        var returnValue = false
        closure.stateMachine
            .transitionTo(BleConnectionStateMachine.State.DiscoveringBssCharacteristics(gatt.device.address))

        gatt.getService(BssUuids.getServiceUuid())?.let { service ->
            discoverCharacteristics(gatt, service.characteristics, closure)
            // The state is already back at ServicesDiscovered when the request flag is cleared and
            // processNextRequest runs.
            closure.setRequestInProgress(false)
            closure.processNextRequest()
            returnValue = true
        } ?: run {
            AppLog.errorAtDepth(
                TAG,
                "Could not find the 'Contoso Security Service' GATT service",
                0
            )
        }

        return returnValue
    }

    private fun discoverCharacteristics(
        gatt: BluetoothGatt,
        characteristics: List<BluetoothGattCharacteristic>,
        connection: BleConnection
    ) {
        connection.stateMachine
            .transitionTo(BleConnectionStateMachine.State.BssCharacteristicsDiscovered(gatt.device.address))
            .transitionTo(BleConnectionStateMachine.State.ServicesDiscovered(gatt.device.address))
    }
}
