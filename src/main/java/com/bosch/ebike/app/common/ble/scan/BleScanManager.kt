/*
 * Runs one BLE scan at a time and reports each named device whose advertisement passes a
 * manufacturer-data check. startScan checks Bluetooth and location permission, then starts the
 * scanner with two filters and an inner callback that checks results again in code. Accepted
 * devices go into discoveredDevices, keyed by address, and reach the DeviceFoundListener once per
 * address. stopScan ends the scan using the stored callback, and a scan failure calls stopScan
 * itself.
 */
package com.bosch.ebike.app.common.ble.scan

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.ParcelUuid
import android.util.SparseArray
import com.bosch.ebike.app.common.ble.connection2.BoschBleManager
import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.app.common.util.AppUtils
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanRecord
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import org.greenrobot.eventbus.EventBus

class BleScanManager(private val context: Context, private val eventBus: EventBus) {

    /**
     * Called once per address per scan, and only for a device that reports a name.
     */
    interface DeviceFoundListener {
        fun onDeviceFound(deviceName: String, deviceAddress: String)
    }

    private val scanner: BluetoothLeScannerCompat
        get() = BluetoothLeScannerCompat.getScanner()

    /**
     * A new instance is built for each startScan call. The two sets below only limit the debug log
     * to one line per device and do not change what is reported.
     */
    private inner class ScanResultCallback(manufacturerByte: Byte, private val callback: DeviceFoundListener) : ScanCallback() {
        private val manufacturerFilter: BoschBleManufacturerData = BoschBleManufacturerData(manufacturerByte)
        private val unlistedDevices = HashSet<BluetoothDevice>()
        private val listedDevices = HashSet<BluetoothDevice>()

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results without a scan record or without manufacturer-specific data are dropped
            // without logging.
            val scanRecord: ScanRecord = result.scanRecord ?: return
            val scanManufacturerData = scanRecord.manufacturerSpecificData ?: return

            // A result is accepted if its data under the expected manufacturer id starts with the
            // expected payload, or if it carries any data at all under id 76.
            if (matchesManufacturerData(scanManufacturerData) || hasBoschManufacturerData(scanManufacturerData)) {
                if (!listedDevices.contains(result.device)) {
                    AppLog.debug(tag, "Found device " + result.device.name)
                    listedDevices.add(result.device)
                }
                val deviceName: String? = result.device.name
                val deviceAddress: String = result.device.address

                // A result with no name is not recorded, so a later result from the same address
                // that does carry a name is still reported.
                if (!discoveredDevices.containsKey(deviceAddress) && null != deviceName) {
                    discoveredDevices.put(deviceAddress, result.device)
                    callback.onDeviceFound(deviceName, deviceAddress)
                }
            } else if (!unlistedDevices.contains(result.device)) {
                AppLog.debug(tag, "Not listing ble device " + result.device.name)
                unlistedDevices.add(result.device)
            }
        }

        // Compares the four-byte expected payload (three signature bytes plus the component byte)
        // with the start of the advertised data. With six advertised bytes, the first four are
        // compared. With three advertised bytes, 4 >= 3 holds and contentEquals fails on the
        // length.
        private fun matchesManufacturerData(scanManufacturerData: SparseArray<ByteArray>): Boolean {
            val knownManufacturerData: ByteArray = scanManufacturerData.get(manufacturerFilter.manufacturerId)
                    ?: return false
            val manufacturerData: ByteArray = manufacturerFilter.payload

            return if (manufacturerData.size >= knownManufacturerData.size) {
                manufacturerData.contentEquals(knownManufacturerData)
            } else {
                val sliceOfKnownManufacturerData = knownManufacturerData.sliceArray(0 until manufacturerData.size)
                manufacturerData.contentEquals(sliceOfKnownManufacturerData)
            }
        }

        private fun hasBoschManufacturerData(scanManufacturerData: SparseArray<ByteArray>): Boolean {
            return scanManufacturerData.get(76) != null
        }

        // Goes through the outer stopScan, so isScanning is reset unless location permission is
        // missing at that moment.
        override fun onScanFailed(errorCode: Int) {
            AppLog.error(tag, "Ble device scan failed, errorCode: " + errorCode)
            stopScan()
        }
    }

    /**
     * Kept so that stopScan can pass the same callback instance back to the scanner.
     */
    private var scanCallback: ScanCallback? = null
    var isScanning = false
        private set
    val discoveredDevices: MutableMap<String, BluetoothDevice> = HashMap() // (address) -> (device)

    private fun updateScanningState(newState: Boolean) {
        if (isScanning != newState) {
            isScanning = newState
            AppLog.verbose(tag, "Scanning state changed to '" + (if (isScanning) "" else "not ") + "scanning'")
        }
    }

    /**
     * Starts scanning for Bosch ble devices that match the specified
     * manufacturerDataByte.
     */
    @Synchronized
    fun startScan(manufacturerDataByte: Byte, callback: DeviceFoundListener): ScanStatus {
        // This runs before the checks below, so the map is emptied even when the call returns
        // early, including while a scan is already running.
        discoveredDevices.clear()
        when {
            isScanning -> {
                AppLog.warn(tag, "Abort scan start, scanning already started")
                return ScanStatus.SCANNING
            }
            !AppUtils.isBluetoothEnabled(context) -> {
                AppLog.info(tag, "Ble device scan not possible when bt is off")
                return ScanStatus.BT_OFF
            }
            !AppUtils.hasPermissions(context, *REQUIRED_PERMISSIONS) -> {
                AppLog.info(tag, "Ble device scan not possible with missing permissions")
                return ScanStatus.NEED_PERMISSION
            }
        }

        updateScanningState(true)

        val scanSettings: ScanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
        // The scanner delivers results that pass either filter, and the callback then applies the
        // stricter payload check itself.
        val filters = ArrayList<ScanFilter>(2)
        filters.add(buildManufacturerFilter(manufacturerDataByte))
        filters.add(buildBoschServiceFilter())

        // store reference for callback to be able to stop scanning later
        scanCallback = ScanResultCallback(manufacturerDataByte, callback)
        scanner.startScan(filters, scanSettings, scanCallback!!)

        AppLog.debug(tag, "Ble device scanning started")
        return ScanStatus.OK
    }

    /**
     * Null data matches any payload under the manufacturer id, so the component byte does not
     * narrow this filter.
     */
    private fun buildManufacturerFilter(manufacturerDataByte: Byte): ScanFilter {
        val bleManufacturerData = BoschBleManufacturerData(manufacturerDataByte)
        return ScanFilter.Builder()
                .setManufacturerData(bleManufacturerData.manufacturerId, null)
                .build()
    }

    /**
     * Matches only an advertisement that has both data under manufacturer id 76 and the service
     * UUID from BoschBleManager.
     */
    private fun buildBoschServiceFilter(): ScanFilter {
        return ScanFilter.Builder()
                .setManufacturerData(76, null)
                .setServiceUuid(ParcelUuid(BoschBleManager.mcspServiceUuid))
                .build()
    }

    @Synchronized
    fun stopScan(): ScanStatus {
        when {
            // With Bluetooth off the scanner is not called, but the state is still reset, so a
            // later startScan is not refused as already scanning.
            !AppUtils.isBluetoothEnabled(context) -> {
                AppLog.warn(tag, "Stop scan not possible when bt is off")
                updateScanningState(false)
                return ScanStatus.BT_OFF
            }
            // isScanning stays unchanged here, so startScan keeps returning SCANNING until a
            // stopScan gets past these checks.
            !AppUtils.hasPermissions(context, *REQUIRED_PERMISSIONS) -> {
                AppLog.warn(tag, "Stop scan not possible with missing permissions")
                return ScanStatus.NEED_PERMISSION
            }
        }

        updateScanningState(false)
        // Does nothing if no scan was ever started.
        scanCallback?.let { scanner.stopScan(it) }

        AppLog.debug(tag, "Ble device scanning stopped")
        return ScanStatus.OK
    }

    companion object {
        val tag = BleScanManager::class.java.simpleName
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
