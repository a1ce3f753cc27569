/*
 * Connects to a BLE device, checks that its device information, MCSP and BSS services carry the
 * characteristics it needs, and then exchanges raw frames with it. After service discovery,
 * isRequiredServiceSupported caches the characteristics in fields that the outer class shares with
 * GattCallback. initialize then queues the device information reads and the meta read. The meta
 * result sets the MTU and subscribes to BSS and MCSP. Incoming bytes, device information and
 * errors all go out through mCallbacks, and writeMcsp and writeBss send outgoing data. On
 * disconnect the cached references are cleared.
 */
package com.bosch.ebike.app.common.ble.connection2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
import android.bluetooth.BluetoothGattService
import android.content.Context
import com.bosch.ebike.app.common.ble.BoschBleDeviceInformation
import com.bosch.ebike.app.common.communication.BoschBleCommunicationManager
import com.bosch.ebike.app.common.communication.BoschBleCommunicationManager.WriteType
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentationFrame
import com.bosch.ebike.app.common.util.AppLog
import java.nio.charset.Charset
import java.util.UUID
import no.nordicsemi.android.ble.BleManager.BleManagerGattCallback
import no.nordicsemi.android.ble.LegacyBleManager
import no.nordicsemi.android.ble.ValueChangedCallback
import no.nordicsemi.android.ble.WriteRequest
import no.nordicsemi.android.ble.callback.SuccessCallback
import no.nordicsemi.android.ble.data.Data

class BoschBleManager(context: Context) : LegacyBleManager<BoschDeviceCallbacks>(context) {

    /**
     * Set only by isRequiredServiceSupported and read by readMeta; if the service check has not
     * run, readMeta reads a null characteristic.
     */
    private var metaCharacteristic: BluetoothGattCharacteristic? = null
    private var mcspReadCharacteristic: BluetoothGattCharacteristic? = null
    private var mcspWriteCharacteristic: BluetoothGattCharacteristic? = null
    private var bssReadCharacteristic: BluetoothGattCharacteristic? = null
    private var bssWriteCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Holds one entry per DeviceInfoType after a passing service check; readDeviceInfo queues one
     * read per entry, and onDeviceDisconnected empties it.
     */
    private val deviceInfoCharacteristics = HashMap<DeviceInfoType, BluetoothGattCharacteristic>()
    /**
     * A var so that each read round and each disconnect can start from an empty collector rather
     * than mixing values across connections.
     */
    private var deviceInfoCollector = DeviceInfoCollector()

    // Called from the library's constructor, before this class's fields are initialised.
    override fun getGattCallback(): BleManagerGattCallback {
        return GattCallback()
    }

    /**
     * The with callback receives the MTU the peer actually agreed to, which may be smaller than
     * the requested size, and the frame configuration is derived from that value.
     */
    private fun negotiateMtu(mtu: Int) {
        if (!isConnected) {
            AppLog.debug(TAG, "Will not read META characteristics, device not connected")
            return
        }
        AppLog.verbose(TAG, "Requesting ATT MTU of size $mtu")
        requestMtu(mtu)
                .with { device: BluetoothDevice, mtu: Int ->
                    // 3 bytes of the MTU are taken by the ATT header
                    SegmentationFrame.CONFIG.maxAcks = mtu - 3
                    AppLog.debug(TAG, "Set dynamic MTU size to ${SegmentationFrame.CONFIG.maxAcks}")
                    mCallbacks.onMtuChanged(mtu)
                }
                .enqueue()
    }

    /**
     * The collector is replaced before the connection check, so a stale partial record can never
     * be completed by a later round. A failed read is reported per type and not retried, so device
     * information then never completes for this round.
     */
    private fun readDeviceInfo() {
        deviceInfoCollector = DeviceInfoCollector()
        if (!isConnected) {
            AppLog.debug(TAG, "Will not read DIS characteristics, device not connected")
            return
        }

        deviceInfoCharacteristics
                .forEach { (type: DeviceInfoType, disCharacteristic: BluetoothGattCharacteristic) ->
                    AppLog.verbose(TAG, "Enqueuing read of DIS characteristic $type")
                    readCharacteristic(disCharacteristic)
                            .with { _: BluetoothDevice, data: Data -> storeDeviceInfo(type, data) }
                            .fail { device: BluetoothDevice, status: Int ->
                                mCallbacks.onError(device, "Failed to read DIS $type", status)
                            }
                            .enqueue()
                }
    }

    /**
     * Only a successful meta read leads to parseMeta, which queues the MTU request and both
     * subscriptions; if this read fails, the device stays connected without data channels.
     */
    private fun readMeta() {
        if (!isConnected) {
            AppLog.debug(TAG, "Will not read META characteristics, device not connected")
            return
        }

        AppLog.verbose(TAG, "Enqueuing read of meta characteristic")
        readCharacteristic(metaCharacteristic)
                .with { _: BluetoothDevice, data: Data -> parseMeta(data) }
                .fail { device: BluetoothDevice, status: Int ->
                    mCallbacks.onError(device, "Failed to read META characteristic", status)
                }
                .enqueue()
    }

    /**
     * MCSP bytes are forwarded to sendFrame as they arrive, while BSS bytes go to onFrameReceived;
     * a notification without a value is dropped.
     */
    private fun enableMcspNotifications() {
        if (!isConnected) {
            AppLog.debug(TAG, "Will not enable MCSP notifications, device not connected")
            return
        }

        AppLog.debug(TAG, "Enqueueing enabling MCSP notifications")
        // The value callback is attached before the enable request is queued, so it is in place
        // when the peer starts sending.
        setNotificationCallback(mcspReadCharacteristic)
                .with { _: BluetoothDevice, data: Data ->
                    val bytes = data.value
                    if (bytes != null) {
                        mCallbacks.sendFrame(bytes)
                    }
                }
        enableNotifications(mcspReadCharacteristic)
                .fail { device: BluetoothDevice, status: Int ->
                    mCallbacks.onError(device, "Failed to enable MCSP read notifications", status)
                }
                .enqueue()
    }

    /**
     * findBssReadCharacteristic accepts a characteristic that has either INDICATE or NOTIFY, so
     * the notification branch is reached only when INDICATE is absent.
     */
    private fun enableBssIndications() {
        if (!isConnected) {
            AppLog.debug(TAG, "Will not enable BSS indications, device not connected")
            return
        }

        AppLog.debug(TAG, "Enqueueing enabling BSS indications")
        // Returns silently when the field is null, for example after onDeviceDisconnected has
        // cleared it.
        val bssReadCharacteristic = bssReadCharacteristic ?: return
        val characteristicSetNotificationRequest: ValueChangedCallback
        val enableNotificationsRequest: WriteRequest
        if ((bssReadCharacteristic.properties and PROPERTY_INDICATE) != 0) {
            characteristicSetNotificationRequest = setIndicationCallback(bssReadCharacteristic)
            enableNotificationsRequest = enableIndications(bssReadCharacteristic)
        } else {
            AppLog.warn(TAG, "BUI protocol violation, indications not supported, falling back on notifications")
            characteristicSetNotificationRequest = setNotificationCallback(bssReadCharacteristic)
            enableNotificationsRequest = enableNotifications(bssReadCharacteristic)
        }

        characteristicSetNotificationRequest
                .with { _: BluetoothDevice, data: Data ->
                    AppLog.verbose(TAG, "Received BSS data: ${AppLog.redact(data.toString())}")
                    val bytes: ByteArray? = data.value
                    if (bytes != null) {
                        mCallbacks.onFrameReceived(bytes)
                    }
                }
        enableNotificationsRequest
                .fail { device: BluetoothDevice, status: Int ->
                    mCallbacks.onError(device, "Failed to enable BSS read indications", status)
                }
                .enqueue()
    }

    /**
     * Each value is decoded as UTF-8 and the build is attempted after every store, so
     * onDeviceInfoReceived fires once the last of the six reads has succeeded. A null payload is
     * skipped, which leaves that round incomplete.
     */
    private fun storeDeviceInfo(type: DeviceInfoType, data: Data) {
        val bytes = data.value
        if (bytes != null) {
            val str = String(bytes, Charset.forName("UTF-8"))
            AppLog.verbose(TAG, "Got DIS data for $type: $str")
            deviceInfoCollector.putValue(type, str)
            val bleDevice = deviceInfoCollector.buildDeviceInformation()
            if (bleDevice != null) {
                AppLog.debug(TAG, "Got full device information: $bleDevice")
                mCallbacks.onDeviceInfoReceived(bleDevice)
            }
        }
    }

    /**
     * Worked example: a serverVersion of 2 requests 253, while 1 or 0 requests 23. The MTU
     * request, then the BSS subscription, then the MCSP subscription are queued behind the
     * requests already in the queue. A meta read with no value stops setup at this point.
     */
    private fun parseMeta(data: Data) {
        val bytes = data.value
        if (bytes != null) {
            val mcspMeta = mCallbacks.parseMetaData(bytes)
            AppLog.debug(TAG, "Read mcspMeta $mcspMeta")
            if (mcspMeta.serverVersion > 1) {
                negotiateMtu(253)
            } else {
                negotiateMtu(23)
            }
            enableBssIndications()
            enableMcspNotifications()
        }
    }

    /**
     * completionCallback runs on both success and failure, so a caller can chain its next write on
     * it. Whether the write waits for a response depends on the write type set in
     * findMcspWriteCharacteristic.
     */
    fun writeMcsp(frame: ByteArray, completionCallback: () -> Unit) {
        writeCharacteristic(mcspWriteCharacteristic, frame)
                .fail { device: BluetoothDevice, status: Int ->
                    mCallbacks.onError(device, "Failed to write MCSP characteristic", status)
                    completionCallback()
                }
                .done(McspWriteCallback(completionCallback))
                .enqueue()
    }

    /**
     * Same completion contract as writeMcsp; BSS writes always use the default write type with a
     * response, as set in findBssWriteCharacteristic.
     */
    fun writeBss(message: ByteArray, completionCallback: () -> Unit) {
        AppLog.verbose(TAG, "Writing BSS data: ${message.size} byte(s)")
        writeCharacteristic(bssWriteCharacteristic, message)
                .fail { device: BluetoothDevice, status: Int ->
                    mCallbacks.onError(device, "Failed to write BSS characteristic", status)
                    completionCallback()
                }
                .done(BssWriteCallback(completionCallback))
                .enqueue()
    }

    /**
     * The fake DIS service UUID is tried before the standard one; mcspServiceUuid is internal so
     * it can be used outside this class within the module.
     */
    companion object {
        private val TAG = BoschBleManager::class.java.simpleName
        private val disServiceUuid = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB")
        private val fakeDisServiceUuid = UUID.fromString("DC435FBE-837D-42C5-A987-A9DE0087E491")
        internal val mcspServiceUuid = UUID.fromString("424F5343-4820-4D43-5350-76012E002E00")
        private val mcspMetaUuid = UUID.fromString("424F5343-4820-4D43-5350-20204D657461")
        private val mcspReadUuid = UUID.fromString("424F5343-4820-4D43-5350-20204D49534F")
        private val mcspWriteUuid = UUID.fromString("424F5343-4820-4D43-5350-20204D4F5349")
        private val bssServiceUuid = UUID.fromString("424F5343-4820-4253-5376-76012E002E00")
        private val bssReadUuid = UUID.fromString("424F5343-4820-4253-5320-20204D49534F")
        private val bssWriteUuid = UUID.fromString("424F5343-4820-4253-5320-20204D4F5349")
    }

    /**
     * Returning true makes the library connect with Android's autoConnect flag, so the connection
     * attempt waits for the device to become available.
     */
    override fun shouldAutoConnect(): Boolean {
        return true
    }

    /**
     * Adapts a Kotlin lambda to the library's SuccessCallback; BssWriteCallback is identical.
     */
    private class McspWriteCallback(private val completionCallback: () -> Unit) : SuccessCallback {
        override fun onRequestCompleted(device: BluetoothDevice) {
            completionCallback()
        }
    }

    private class BssWriteCallback(private val completionCallback: () -> Unit) : SuccessCallback {
        override fun onRequestCompleted(device: BluetoothDevice) {
            completionCallback()
        }
    }

    /**
     * Worked example: MANUFACTURER_NAME with "2A29" becomes 00002A29-0000-1000-8000-00805F9B34FB,
     * the short id placed in the Bluetooth base UUID.
     */
    internal enum class DeviceInfoType(shortUuid: String) {
        MANUFACTURER_NAME("2A29"),
        MODEL_NUMBER("2A24"),
        SERIAL_NUMBER("2A25"),
        HARDWARE_REVISION("2A27"),
        FIRMWARE_REVISION("2A26"),
        SOFTWARE_REVISION("2A28");

        val uuid = UUID.fromString("0000$shortUuid-0000-1000-8000-00805F9B34FB")
    }

    /**
     * A later putValue for the same type overwrites the earlier value.
     */
    internal class DeviceInfoCollector {
        private val values = HashMap<DeviceInfoType, String>()

        /**
         * Returns null unless the manufacturer string matches exactly, so any extra bytes such as
         * trailing padding mean no record. All five other values must also be present. The
         * manufacturer name is only checked and is not passed on.
         */
        fun buildDeviceInformation(): BoschBleDeviceInformation? {
            if (values[DeviceInfoType.MANUFACTURER_NAME] != "Robert Bosch GmbH") {
                return null
            }
            val modelNumber = values[DeviceInfoType.MODEL_NUMBER] ?: return null
            val serialNumber = values[DeviceInfoType.SERIAL_NUMBER] ?: return null
            val hardwareRevision = values[DeviceInfoType.HARDWARE_REVISION] ?: return null
            val firmwareRevision = values[DeviceInfoType.FIRMWARE_REVISION] ?: return null
            val softwareRevision = values[DeviceInfoType.SOFTWARE_REVISION] ?: return null
            return BoschBleDeviceInformation(modelNumber, serialNumber, hardwareRevision, firmwareRevision, softwareRevision)
        }

        fun putValue(id: DeviceInfoType, value: String) {
            values[id] = value
        }

    }

    /**
     * An inner class so that it can assign the outer manager's characteristic fields and device
     * information map.
     */
    private inner class GattCallback : BleManagerGattCallback() {
        override fun initialize() {
            AppLog.debug(TAG, "Initializing characteristics post low-level connection")
            // The device information reads are queued before the meta read.
            readDeviceInfo()
            readMeta()
        }

        /**
         * metaCharacteristic is left as it is; the next isRequiredServiceSupported overwrites it.
         */
        override fun onDeviceDisconnected() {
            AppLog.debug(TAG, "Device disconnected")
            deviceInfoCharacteristics.clear()
            bssReadCharacteristic = null
            // Kotlin assignments run in order, so each field takes the value just nulled in the
            // previous line and all four end up null.
            bssWriteCharacteristic = bssReadCharacteristic
            mcspWriteCharacteristic = bssWriteCharacteristic
            mcspReadCharacteristic = mcspWriteCharacteristic
            deviceInfoCollector = DeviceInfoCollector()
        }

        override fun onServicesInvalidated() {
            // The library calls onDeviceDisconnected right after this, which releases the
            // characteristic references.
            AppLog.debug(TAG, "Services invalidated")
        }

        /**
         * Also caches every characteristic as a side effect. The check fails at the first missing
         * piece in this order: device information, MCSP, then BSS. Fields assigned before that
         * point keep their new values.
         */
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            // The fake DIS service is preferred, the standard one is the fallback
            val disService = gatt.getService(fakeDisServiceUuid) ?: gatt.getService(disServiceUuid)
            if (disService == null) {
                AppLog.warn(TAG, "Required DIS service (fake or real) missing")
                return false
            }
            // The return false calls inside this inline forEach lambda are non-local and return
            // from isRequiredServiceSupported itself, not just from the lambda.
            DeviceInfoType.values()
                    .forEach { deviceInfoType ->
                        val disCharacteristic = disService.getCharacteristic(deviceInfoType.uuid)
                        if (disCharacteristic == null) {
                            AppLog.warn(TAG, "Required DIS characteristic ${deviceInfoType.uuid} missing")
                            return false
                        }
                        if (!hasProperty(disCharacteristic, PROPERTY_READ)) {
                            AppLog.warn(TAG, "DIS characteristic ${deviceInfoType.uuid} does not support reading")
                            return false
                        }
                        deviceInfoCharacteristics[deviceInfoType] = disCharacteristic
                    }
            val mcspService = findMcspService(gatt) ?: return false
            val metaCharacteristic = findMetaCharacteristic(mcspService) ?: return false
            this@BoschBleManager.metaCharacteristic = metaCharacteristic
            val mcspRx = findMcspReadCharacteristic(mcspService) ?: return false
            mcspReadCharacteristic = mcspRx
            val mcspTx = findMcspWriteCharacteristic(mcspService) ?: return false
            mcspWriteCharacteristic = mcspTx
            val bssService = findBssService(gatt) ?: return false
            val bssRx = findBssReadCharacteristic(bssService) ?: return false
            bssReadCharacteristic = bssRx
            val bssTx = findBssWriteCharacteristic(bssService) ?: return false
            bssWriteCharacteristic = bssTx
            return true
        }

        private fun findMcspService(gatt: BluetoothGatt): BluetoothGattService? {
            val mcspService = gatt.getService(mcspServiceUuid)
            if (mcspService == null) {
                AppLog.warn(TAG, "Required MCSP service $mcspServiceUuid missing")
                return null
            }
            return mcspService
        }

        private fun findMetaCharacteristic(mcspService: BluetoothGattService): BluetoothGattCharacteristic? {
            val metaCharacteristic = mcspService.getCharacteristic(mcspMetaUuid)
            if (metaCharacteristic == null) {
                AppLog.warn(TAG, "Required MCSP meta characteristic missing")
                return null
            }
            if (!hasProperty(metaCharacteristic, PROPERTY_READ)) {
                AppLog.warn(TAG, "MCSP meta characteristic does not support reading, properties: ${metaCharacteristic.properties}")
                return null
            }
            return metaCharacteristic
        }

        private fun findMcspReadCharacteristic(mcspService: BluetoothGattService): BluetoothGattCharacteristic? {
            val mcspReadCharacteristic = mcspService.getCharacteristic(mcspReadUuid)
            if (mcspReadCharacteristic == null) {
                AppLog.warn(TAG, "Required MCSP read characteristic missing")
                return null
            }
            if (!hasProperty(mcspReadCharacteristic, PROPERTY_NOTIFY)) {
                AppLog.warn(TAG, "MCSP read characteristic does not support notifying, properties: ${mcspReadCharacteristic.properties}")
                return null
            }
            return mcspReadCharacteristic
        }

        private fun findMcspWriteCharacteristic(mcspService: BluetoothGattService): BluetoothGattCharacteristic? {
            val mcspWriteCharacteristic = mcspService.getCharacteristic(mcspWriteUuid)
            if (mcspWriteCharacteristic == null) {
                AppLog.warn(TAG, "Required MCSP write characteristic missing")
                return null
            }
            // The configured write type's payloadSize is used as the property mask. If every bit
            // is present, the characteristic is switched to the matching platform write type, and
            // other enum values leave it unchanged. Otherwise the shared configured write type is
            // overwritten for all later users.
            if (hasProperty(mcspWriteCharacteristic, BoschBleCommunicationManager.writeType.payloadSize)) {
                when (BoschBleCommunicationManager.writeType) {
                    WriteType.WRITE_NO_RESPONSE -> mcspWriteCharacteristic.writeType = WRITE_TYPE_NO_RESPONSE
                    WriteType.WRITE -> mcspWriteCharacteristic.writeType = WRITE_TYPE_DEFAULT
                    else -> {
                    }
                }
            } else {
                // The characteristic does not support the configured mode, adopt its own write type
                BoschBleCommunicationManager.writeType = WriteType.fromCode(mcspWriteCharacteristic.writeType)
            }
            AppLog.debug(TAG, "BLE write mode set to ${BoschBleCommunicationManager.writeType}")
            return mcspWriteCharacteristic
        }

        private fun findBssService(gatt: BluetoothGatt): BluetoothGattService? {
            val bssService = gatt.getService(bssServiceUuid)
            if (bssService == null) {
                AppLog.warn(TAG, "Required BSS service $bssServiceUuid missing")
                return null
            }
            return bssService
        }

        private fun findBssReadCharacteristic(bssService: BluetoothGattService): BluetoothGattCharacteristic? {
            val bssReadCharacteristic = bssService.getCharacteristic(bssReadUuid)
            if (bssReadCharacteristic == null) {
                AppLog.warn(TAG, "Required BSS read characteristic missing")
                return null
            }
            // Either bit is enough here; enableBssIndications later decides which of the two to
            // enable.
            if (!hasProperty(bssReadCharacteristic, PROPERTY_INDICATE) && !hasProperty(bssReadCharacteristic, PROPERTY_NOTIFY)) {
                AppLog.warn(TAG, "BSS read characteristic does not support indicating, properties: ${bssReadCharacteristic.properties}")
                return null
            }
            return bssReadCharacteristic
        }

        private fun findBssWriteCharacteristic(bssService: BluetoothGattService): BluetoothGattCharacteristic? {
            val bssWriteCharacteristic = bssService.getCharacteristic(bssWriteUuid)
            if (bssWriteCharacteristic == null) {
                AppLog.warn(TAG, "Required BSS write characteristic missing")
                return null
            }
            if (!hasProperty(bssWriteCharacteristic, PROPERTY_WRITE)) {
                AppLog.warn(TAG, "BSS write characteristic does not support writing with response, properties: ${bssWriteCharacteristic.properties}")
                return null
            }
            // Forces writes with a response, which matches the PROPERTY_WRITE check above.
            bssWriteCharacteristic.writeType = WRITE_TYPE_DEFAULT
            return bssWriteCharacteristic
        }

        /**
         * Every bit of the mask must be set. Worked example: properties 0x12 (NOTIFY and READ)
         * with mask PROPERTY_READ (0x02) gives true, and with PROPERTY_WRITE (0x08) gives false.
         */
        private fun hasProperty(characteristic: BluetoothGattCharacteristic, property: Int): Boolean {
            return (characteristic.properties and property) == property
        }

    }
}
