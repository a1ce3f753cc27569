/*
 * Finds nearby Nyons by running classic Bluetooth discovery, repeating it until a deadline, and
 * publishes both the scanning flag and the list of found devices on the event bus.
 * startScanWithTimeout registers this object as a broadcast receiver, clears the list and starts
 * discovery. onReceive then adds each matching ACTION_FOUND device, and on
 * ACTION_DISCOVERY_FINISHED it either restarts discovery while the deadline is still ahead or
 * tears the scan down. resetScan is the shared teardown used by stopScan, by a finished or failed
 * restart, and by a Bluetooth state change received through the bus subscription. startScan,
 * stopScan, onReceive and the Bluetooth event handler are synchronized on this instance.
 */
package com.bosch.ebike.app.nyon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.bosch.ebike.app.common.receiver.event.BluetoothStateChangedEvent
import com.bosch.ebike.app.common.ui.adddevice.events.DeviceScanningStateChangedEvent
import com.bosch.ebike.app.common.ui.adddevice.events.DevicesDiscoveredEvent
import com.bosch.ebike.app.common.util.AppLog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Date

/**
 * Manages scanning process for discovery of available Nyons.
 *
 *
 * Results are then sent as [DevicesDiscoveredEvent] to
 * the event bus passed in constructor.
 *
 */
class NyonScanManager (
        private val context: Context,
        private val eventBus: EventBus) : BroadcastReceiver() {

    /**
     * Changed only through setScanning, which posts an event only when the value actually flips.
     */
    private var scanning: Boolean = false

    /**
     * Keeps registration and unregistration to once each per scan; calling unregisterReceiver on a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private var receiverRegistered: Boolean = false

    /**
     * The deadline for the whole scan process. Do not start a new Discovery
     * after that time.
     */
    private var scanDeadline: Date? = null
    /**
     * The Nyons found during the current scan.
     */
    private var nyons: List<NyonDevice> = emptyList()

    val isScanning: Boolean
        get() {
            return scanning
        }

    /**
     * Registering with the bus at construction is what lets onBluetoothStateChangedEvent receive
     * events.
     */
    init {
        eventBus.register(this)
    }

    fun setScanning(scanning: Boolean) {
        if (this.scanning != scanning) {
            this.scanning = scanning
            AppLog.verbose(TAG, "Scanning state changed to '" + (if (this.scanning) "" else "not ") + "scanning'")
            eventBus.post(DeviceScanningStateChangedEvent(this.scanning))
        }
    }

    fun getNyons(): List<NyonDevice> {
        return nyons
    }

    private fun updateNyons(nyons: List<NyonDevice>) {
        // List equality compares element by element, so passing an equal list posts no event.
        if (this.nyons != nyons) {

            AppLog.verbose(TAG, "Found Nyons changed " +
                    this.nyons.map { b -> b.title } + " -> " +
                    nyons.map { b -> b.title })
            this.nyons = nyons
            eventBus.post(DevicesDiscoveredEvent(nyons))
        }
    }

    /**
     * Fetched anew on every access rather than cached.
     */
    private val bluetoothAdapter: BluetoothAdapter
        get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * Start bluetooth device scan that keeps running until the given deadline.
     * @param deadline the time after which no new discovery is started
     */
    @Synchronized private fun startScan(deadline: Date) {
        AppLog.debug(TAG, "Bluetooth scan for Nyons requested")

        if (scanning) {
            AppLog.debug(TAG, "Ignoring request to start scan, already scanning")
            return
        }

        // The receiver is registered before discovery starts, so no ACTION_FOUND broadcast from
        // this scan is missed.
        registerReceiver(context)
        updateNyons(emptyList())
        // On failure, scanning stays false and no deadline is set, so a later request is not
        // ignored as "already scanning".
        if (!bluetoothAdapter.startDiscovery()) {
            AppLog.debug(TAG, "Failed to start discovery, startDiscovery returned false")
            return
        }
        scanDeadline = deadline
        setScanning(true)
    }

    fun startScanWithTimeout() {
        // The deadline is 30000 ms after now: a call at t=0 allows new discovery rounds to start
        // until t=30 s.
        startScan(Date(Date().time + 30000))
    }

    /**
     * Requests stop of currently running scan.
     */
    @Synchronized fun stopScan(updateList: Boolean) {
        AppLog.debug(TAG, "Stop of Bluetooth scan for Nyons requested")
        resetScan()
        // With updateList true, listeners also receive an empty DevicesDiscoveredEvent, unless the
        // list was already empty.
        if (updateList) {
            updateNyons(emptyList())
        }
    }

    private fun registerReceiver(context: Context) {
        if (!receiverRegistered) {
            val filter = IntentFilter()
            filter.addAction(BluetoothDevice.ACTION_FOUND)
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            context.registerReceiver(this, filter)
            receiverRegistered = true
        }
    }

    private fun resetScan() {
        bluetoothAdapter.cancelDiscovery()
        unregisterReceiver(context)
        setScanning(false)
        scanDeadline = null
    }

    private fun unregisterReceiver(context: Context) {
        if (receiverRegistered) {
            context.unregisterReceiver(this)
            receiverRegistered = false
        }
    }

    @Synchronized override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // EXTRA_DEVICE is expected on every ACTION_FOUND broadcast; if it is missing, the
                // !! throws here.
                handleDeviceFound(device!!)
            }
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> OnDiscoveryFinished()
        }
    }

    private fun handleDeviceFound(device: BluetoothDevice) {
        if (!isNyonDevice(device)) {
            // Ignore a device which doesn't comply to our filter criteria
            AppLog.verbose(TAG, "Ignoring device '" + device.name + "', address: " + device.address)
            return
        }
        AppLog.verbose(TAG, "Found Nyon '" + device.name + "', address: " + device.address)
        val nyon = NyonDevice.Builder()
                .setDeviceName(device.name)
                .setBluetoothAddress(device.address)
                .build()
        // Only unseen devices are appended, and a new list is built so that updateNyons detects
        // the change and posts it.
        if (!nyons.contains(nyon)) updateNyons(nyons + nyon)
    }

    private fun OnDiscoveryFinished() {
        AppLog.debug(TAG, "Bluetooth scan finished")
        // Example: with the deadline at 30 s, a discovery ending at 12 s starts a new round, while
        // one ending at 31 s falls through to resetScan.
        if (scanDeadline != null && Date().before(scanDeadline!!)) {
            AppLog.debug(TAG, "Scan deadline not met, starting a new discovery")
            if (bluetoothAdapter.startDiscovery()) {
                return  // on success continue scanning until timeout is reached
            }
            AppLog.debug(TAG, "Failed to start new discovery, edning scan")
        }
        resetScan()
    }

    private fun isNyonDevice(device: BluetoothDevice): Boolean {
        // A device qualifies only if its name contains "Bosch" and its device class is
        // COMPUTER_PALM_SIZE_PC_PDA; anything else is rejected.
        if (device.name != null && device.address != null && device.name.contains("Bosch")) {
            if (device.address == null) {
                AppLog.verbose(TAG, "Missing BT address for " + device + ".name")
                return false
            }
            val btClass = device.bluetoothClass
            val deviceClass = btClass?.deviceClass
            if (deviceClass != null && deviceClass == BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA) {
                return true
            }
            AppLog.verbose(TAG, "Wrong device class for " + device.name + ": " + deviceClass)
        }
        return false
    }

    @Subscribe
    @Synchronized fun onBluetoothStateChangedEvent(event: BluetoothStateChangedEvent) {
        // Any state other than STATE_ON, including a transition toward off, ends an active scan.
        if (scanning && event.state != BluetoothAdapter.STATE_ON) {
            AppLog.debug(TAG, "Bluetooth no longer on, stopping scan")
            resetScan()
        }
    }

    companion object {

        private val TAG = NyonScanManager::class.java.simpleName
    }

}
