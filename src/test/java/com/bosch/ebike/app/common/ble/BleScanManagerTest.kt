/*
 * Checks the BLE scan manager reached through the rig's services. A listener records each reported
 * name and address pair in found. Two displays with different component types advertise, and the
 * rig runs until a report arrives. Only the component type 5 display may appear in found and in
 * discoveredDevices. With the adapter switched off, startScan returns BT_OFF.
 */
package com.bosch.ebike.app.common.ble

import com.bosch.ebike.app.common.ble.scan.BleScanManager
import com.bosch.ebike.app.common.ble.scan.ScanStatus
import com.bosch.ebike.app.common.communication.DisplayRig
import com.bosch.ebike.stubs.display.BleDisplay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BleScanManagerTest {
    private val rig = DisplayRig()
    /**
     * Filled only by onDeviceFound; compared as an exact list, so a duplicate report of the same
     * display would also fail the test.
     */
    private val found = mutableListOf<Pair<String, String>>()
    private val listener = object : BleScanManager.DeviceFoundListener {
        override fun onDeviceFound(deviceName: String, deviceAddress: String) {
            found += deviceName to deviceAddress
        }
    }

    @After
    fun tearDown() = rig.close()

    @Test
    fun scanReportsTheDisplayAndIgnoresOtherManufacturerData() {
        val display = BleDisplay(name = "Display 330", componentType = 5).attach()
        val other = BleDisplay(address = "C0:FF:EE:00:00:07", name = "Other", componentType = 7).attach()
        val scanner = rig.services.bleManager

        assertEquals(ScanStatus.OK, scanner.startScan(5, listener))
        display.advertise()
        other.advertise()
        assertTrue(rig.runUntil(2000) { found.isNotEmpty() })
        // Runs 200 ms more with a condition that never holds, so a late report of the other
        // display would still reach found before the exact-list check.
        rig.runUntil(200) { false }

        assertEquals(listOf("Display 330" to display.address), found)
        assertEquals(setOf(display.address), scanner.discoveredDevices.keys)
        assertEquals(ScanStatus.OK, scanner.stopScan())
    }

    @Test
    fun scanIsRefusedWhileBluetoothIsOff() {
        // The rig's init enabled the default adapter; this turns it off again through
        // Robolectric's shadow before the scan is asked for.
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false)

        assertEquals(ScanStatus.BT_OFF, rig.services.bleManager.startScan(5, listener))
    }
}
