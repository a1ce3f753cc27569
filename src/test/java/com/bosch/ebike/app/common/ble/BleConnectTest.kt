/*
 * Tests connecting the app's BLE communication manager to a BleDisplay attached to a DisplayRig.
 * Each test attaches a display with a chosen MCSP version and MTU or manufacturer name, then calls
 * connect with the rig's router. It drives the rig with runUntil until a matching ConnectionStatus
 * appears in rig.states, which the rig fills from the event bus. Assertions then read the order of
 * the posted statuses, the device information and MCSP metadata carried by ConnectedToDevice, and
 * the frame limit SegmentationFrame.CONFIG holds after the connect.
 */
package com.bosch.ebike.app.common.ble

import com.bosch.ebike.app.common.ble.status.ConnectionStatusHolder.ConnectionStatus.ConnectedToDevice
import com.bosch.ebike.app.common.ble.status.ConnectionStatusHolder.ConnectionStatus.EstablishingConnection
import com.bosch.ebike.app.common.ble.status.ConnectionStatusHolder.ConnectionStatus.SearchingForDevice
import com.bosch.ebike.app.common.communication.DisplayRig
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentationFrame
import com.bosch.ebike.stubs.display.BleDisplay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BleConnectTest {
    private val rig = DisplayRig()

    @After
    fun tearDown() = rig.close()

    @Test
    fun connectReadsDeviceInformationAndMetaDataAndPostsTheStates() {
        val display = BleDisplay(mcspVersion = 2, mcspMtu = 558).attach()

        rig.manager.connect(display.address, rig.router(), "test")

        // runUntil returns false once its default 5000 ms pass, so a connect that never finishes
        // fails here instead of hanging the test.
        assertTrue(rig.runUntil { rig.states.any { it is ConnectedToDevice } })
        // Keeps every status that is not ConnectedToDevice and appends only the first
        // ConnectedToDevice, so take(2) below checks that searching came first and establishing
        // second.
        val states = rig.states.filter { it !is ConnectedToDevice } + rig.states.first { it is ConnectedToDevice }
        assertEquals(listOf(SearchingForDevice(display.address), EstablishingConnection(display.address)), states.take(2))
        val connected = rig.states.first { it is ConnectedToDevice } as ConnectedToDevice
        assertEquals(BoschBleDeviceInformation(display.partNumber, display.serialNumber, display.hardwareRevision,
            display.firmwareRevision, display.softwareRevision), connected.deviceInformation)
        assertEquals(McspMetaData(2, 558), connected.mcspMetaData)
        // After a version 2 connect with MTU 558, CONFIG.maxAcks reads 250; the version 1 test
        // below reads 20 for the same field.
        assertEquals(250, SegmentationFrame.CONFIG.maxAcks)
    }

    @Test
    fun metaDataVersionSelectsTheAttMtuAndSoTheFrameSize() {
        val display = BleDisplay(mcspVersion = 1, mcspMtu = 300).attach()

        rig.manager.connect(display.address, rig.router(), "test")

        assertTrue(rig.runUntil { rig.states.any { it is ConnectedToDevice } })
        assertEquals(McspMetaData(1, 300), (rig.states.first { it is ConnectedToDevice } as ConnectedToDevice).mcspMetaData)
        // version 1 keeps the 23-byte ATT MTU, 3 bytes of which are the ATT header
        assertEquals(20, SegmentationFrame.CONFIG.maxAcks)
    }

    @Test
    fun aDeviceFromAnotherManufacturerIsRefused() {
        val display = BleDisplay(manufacturerName = "Someone Else Ltd").attach()

        rig.manager.connect(display.address, rig.router(), "test")

        // Waiting for EstablishingConnection first shows that the refusal happens after the link
        // is set up, not before the connect starts.
        assertTrue(rig.runUntil { rig.states.any { it is EstablishingConnection } })
        // Here runUntil is expected to run out its 1500 ms, so false means no ConnectedToDevice
        // was ever posted for the other manufacturer.
        assertFalse(rig.runUntil(1500) { rig.states.any { it is ConnectedToDevice } })
        assertFalse(rig.manager.isConnectedTo(display.address))
    }
}
