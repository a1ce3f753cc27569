/*
 * Turns known GATT service, characteristic and descriptor UUIDs into short labels for log output,
 * and logs every service that a connected GATT exposes. describeUuid picks labels for the three
 * service UUIDs and the client configuration descriptor itself, and hands DIS, MCSP and BSS
 * characteristic UUIDs to their own classes for naming.
 */
package com.bosch.ebike.app.common.ble

import android.bluetooth.BluetoothGatt
import com.bosch.ebike.app.common.ble.connection.BleConnection
import com.bosch.ebike.app.common.ble.connection.BssUuids
import com.bosch.ebike.app.common.ble.connection.DisGattService
import com.bosch.ebike.app.common.ble.connection.McspCharacteristics
import com.bosch.ebike.app.common.util.AppLog
import java.util.UUID

object GattLogger {
    private val TAG = GattLogger::class.java.simpleName

    /**
     * The first matching branch wins, so a UUID listed twice takes its earlier label; anything not
     * listed is labelled "Unknown".
     */
    fun describeUuid(uuid: UUID): String {
        return when (uuid) {
            // The DIS service UUID maps to the "DIS" label, which logServices prints for a service
            // UUID.
            DisGattService.getServiceUuid() -> "DIS"
            McspCharacteristics.MCSP_SERVICE_UUID -> "MCSP"
            BssUuids.getServiceUuid() -> "BSS"
            // These DIS entries are all delegated to DisGattService.toDisplayName, so their labels
            // come from there.
            DisGattService.getManufacturerNameUuid(),
            DisGattService.getModelNumberUuid(),
            DisGattService.getSerialNumberUuid(),
            DisGattService.getHardwareRevisionUuid(),
            DisGattService.getFirmwareRevisionUuid(),
            DisGattService.getSoftwareRevisionUuid() -> DisGattService.toDisplayName(uuid)

            McspCharacteristics.getRxUuid(),
            McspCharacteristics.getTxUuid() -> McspCharacteristics.toDisplayName(uuid)

            BssUuids.getRxUuid(),
            BssUuids.getTxUuid() -> BssUuids.describeUuid(uuid)

            BleConnection.clientCharacteristicConfigUuid -> "CLIENT_CHARACTERISTIC_CONFIG"

            else -> "Unknown"
        }
    }

    /**
     * Logs one line per service as "label (uuid)"; a GATT with no discovered services logs
     * nothing.
     */
    fun logServices(gatt: BluetoothGatt) {
        for (service in gatt.services) {
            AppLog.info(TAG, "${describeUuid(service.uuid)} (${service.uuid})")
        }
    }
}
