/*
 * Collects Device Information Service values read over GATT. enqueueCharacteristics fills a FIFO
 * queue with the characteristics the service offers. A reader peeks the head, issues the read, and
 * polls it only once the read request was accepted, so a rejected request leaves the same
 * characteristic at the head for another attempt. When each read result arrives,
 * storeCharacteristicValue matches the characteristic UUID and overwrites the matching string
 * field, which holds "-" until then. describeCharacteristic and toString only format these values
 * as text.
 */
package com.bosch.ebike.app.common.ble.connection

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.bosch.ebike.app.common.util.AppLog
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

class DisGattService {

    /**
     * Created without a capacity, so its bound is Int.MAX_VALUE and put only waits if that many
     * entries are queued.
     */
    private val pendingCharacteristics = LinkedBlockingQueue<BluetoothGattCharacteristic>()

    /**
     * Stored but exposed only through toString; the device information that DisInfoReader builds
     * does not include it.
     */
    private var manufacturerName = "-"

    var devicePartNumber = "-"
        private set

    var deviceSerialNumber = "-"
        private set

    var hardwareVersion = "-"
        private set

    /**
     * Holds the firmware revision characteristic's value, which DisInfoReader passes on as the
     * firmware version.
     */
    var bluetoothStackSoftwareVersion = "-"
        private set

    var softwareVersion = "-"
        private set

    fun hasPendingCharacteristics(): Boolean {
        return pendingCharacteristics.size > 0
    }

    fun peekCharacteristic(): BluetoothGattCharacteristic? {
        return pendingCharacteristics.peek()
    }

    fun pollCharacteristic(): BluetoothGattCharacteristic? {
        return pendingCharacteristics.poll()
    }

    /**
     * Queues the characteristics in a fixed order: manufacturer, model, serial, hardware,
     * firmware, software. Returns false only if a put is interrupted; characteristics queued
     * before the interruption stay in the queue.
     */
    fun enqueueCharacteristics(service: BluetoothGattService): Boolean {
        try {
            // A characteristic the service lacks is skipped; its value stays "-".
            service.getCharacteristic(MANUFACTURER_NAME_UUID)?.let { pendingCharacteristics.put(it) }
            service.getCharacteristic(MODEL_NUMBER_UUID)?.let { pendingCharacteristics.put(it) }
            service.getCharacteristic(SERIAL_NUMBER_UUID)?.let { pendingCharacteristics.put(it) }
            service.getCharacteristic(HARDWARE_REVISION_UUID)?.let { pendingCharacteristics.put(it) }
            service.getCharacteristic(FIRMWARE_REVISION_UUID)?.let { pendingCharacteristics.put(it) }
            service.getCharacteristic(SOFTWARE_REVISION_UUID)?.let { pendingCharacteristics.put(it) }
        } catch (e: InterruptedException) {
            AppLog.error(TAG, e.message)
            return false
        }

        return true
    }

    /**
     * Decodes the raw bytes with the platform default charset, which is UTF-8 on Android. It
     * writes the text to the field whose UUID matches and ignores any other UUID. A later read of
     * the same UUID overwrites the earlier value.
     */
    fun storeCharacteristicValue(characteristic: BluetoothGattCharacteristic) {
        val uuid = characteristic.uuid
        val value = characteristic.value
        val valueStr = String(value)

        if (MANUFACTURER_NAME_UUID == uuid) {
            manufacturerName = valueStr
        } else if (MODEL_NUMBER_UUID == uuid) {
            devicePartNumber = valueStr
        } else if (SERIAL_NUMBER_UUID == uuid) {
            deviceSerialNumber = valueStr
        } else if (HARDWARE_REVISION_UUID == uuid) {
            hardwareVersion = valueStr
        } else if (FIRMWARE_REVISION_UUID == uuid) {
            bluetoothStackSoftwareVersion = valueStr
        } else if (SOFTWARE_REVISION_UUID == uuid) {
            softwareVersion = valueStr
        }
    }

    /**
     * Builds a line such as "SERIAL_NUMBER_STRING: 1234" from the UUID's name and the value,
     * decoded the same way as in storeCharacteristicValue; an unknown UUID shows as "UNKNOWN".
     */
    fun describeCharacteristic(characteristic: BluetoothGattCharacteristic): String {
        val uuid = characteristic.uuid
        val description = describeUuid(uuid)

        val value = characteristic.value
        return "$description: ${String(value)}"
    }

    override fun toString(): String {
        return "DisGattService{" +
            "manufacturerName='" + manufacturerName + '\'' +
            ", devicePartNumber='" + devicePartNumber + '\'' +
            ", deviceSerialNumber='" + deviceSerialNumber + '\'' +
            ", hardwareVersion='" + hardwareVersion + '\'' +
            ", bluetoothStackSoftwareVersion='" + bluetoothStackSoftwareVersion + '\'' +
            ", softwareVersion='" + softwareVersion + '\'' +
            '}'
    }

    /**
     * Holds the service and characteristic UUIDs, built once when the class loads, plus the
     * lookups that map them to names.
     */
    companion object {
        private val TAG = DisGattService::class.java.simpleName
        private val DIS_SERVICE_UUID = buildUuid("")
        /**
         * Alternative service UUID; DisInfoReader looks it up before DIS_SERVICE_UUID and accepts
         * reads from either service.
         */
        private val EXTRA_UUID = UUID.fromString("")

        private val MANUFACTURER_NAME_UUID = buildUuid("")
        private val MODEL_NUMBER_UUID = buildUuid("")
        private val SERIAL_NUMBER_UUID = buildUuid("")
        private val HARDWARE_REVISION_UUID = buildUuid("")
        private val FIRMWARE_REVISION_UUID = buildUuid("")
        private val SOFTWARE_REVISION_UUID = buildUuid("")

        /**
         * Encapsulates the method to create a UUID from a UUID fragment
         * @param enc UUID fragment
         * @return A valid [UUID]
         */
        private fun buildUuid(enc: String): UUID {
            return UUID.fromString("0000" + enc + "")
        }

        /**
         * Maps a characteristic UUID to its name by equality; any other UUID, including both
         * service UUIDs, yields "UNKNOWN".
         */
        private fun describeUuid(uuid: UUID): String {
            return when (uuid) {
                MANUFACTURER_NAME_UUID -> "MANUFACTURER_NAME_STRING"
                MODEL_NUMBER_UUID -> "MODEL_NUMBER_STRING"
                SERIAL_NUMBER_UUID -> "SERIAL_NUMBER_STRING"
                HARDWARE_REVISION_UUID -> "HARDWARE_REVISION_STRING"
                FIRMWARE_REVISION_UUID -> "FIRMWARE_REVISION_STRING"
                SOFTWARE_REVISION_UUID -> "SOFTWARE_REVISION_STRING"
                else -> "UNKNOWN"
            }
        }

        /**
         * Gives other classes the same name lookup as the private describeUuid.
         */
        fun toDisplayName(uuid: UUID): String {
            return "${describeUuid(uuid)}"
        }

        /**
         * Read-only accessors that let other classes match services and characteristics against
         * the private constants.
         */
        fun getServiceUuid(): UUID = DIS_SERVICE_UUID

        fun getExtraUuid(): UUID = EXTRA_UUID

        fun getManufacturerNameUuid(): UUID = MANUFACTURER_NAME_UUID

        fun getModelNumberUuid(): UUID = MODEL_NUMBER_UUID

        fun getSerialNumberUuid(): UUID = SERIAL_NUMBER_UUID

        fun getHardwareRevisionUuid(): UUID = HARDWARE_REVISION_UUID

        fun getFirmwareRevisionUuid(): UUID = FIRMWARE_REVISION_UUID

        fun getSoftwareRevisionUuid(): UUID = SOFTWARE_REVISION_UUID
    }
}
