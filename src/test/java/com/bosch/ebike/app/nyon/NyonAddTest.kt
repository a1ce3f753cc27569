/*
 * Exercises adding a display from the pairing screen. It checks which scanned devices are listed,
 * what a tap on the listed display sends to the backend and stores, and how a rejected or
 * unanswered handshake ends. NyonRig provides the displays and the waits, AppRig records events
 * and backend requests, and UiRig launches screens and taps views. openPairing signs in, launches
 * the app and opens the pairing screen, and returns only once discovery runs.
 */
package com.bosch.ebike.app.nyon

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.bosch.ebike.R
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.system.BikeConnectionType
import com.bosch.ebike.app.common.system.event.DeviceResultEvent
import com.bosch.ebike.app.common.ui.adddevice.AddDeviceActivity
import com.bosch.ebike.app.common.ui.adddevice.events.DeviceItem
import com.bosch.ebike.app.common.ui.adddevice.events.DeviceItem.ConnectionError
import com.bosch.ebike.app.common.ui.adddevice.events.DevicesDiscoveredEvent
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.stubs.display.NyonDisplay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NyonAddTest {
    @Before
    fun setUp() {
        NyonRig.setUp()
        // Each test starts with GPS and network location reported as enabled.
        val locations = AppRig.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    @After
    fun tearDown() = NyonRig.tearDown()

    /**
     * Set only by openPairing; the last test never assigns it and must not read it.
     */
    private lateinit var launch: Activity

    /** Signed in: My eBike's add button, the Nyon's page, its add button, the pairing screen, which scans. */
    private fun openPairing(): AddDeviceActivity {
        AppRig.signIn()
        launch = UiRig.launch().get()
        return UiRig.openPairing(launch, BikeConnectionType.BLUETOOTH_CLASSIC).also {
            // Because discovery is already running, discover() calls made afterwards reach a
            // running scan.
            NyonRig.await("the discovery") { BluetoothAdapter.getDefaultAdapter().isDiscovering }
        }
    }

    @Test
    fun theScanListsOnlyNyonsAPdaNamedBosch() {
        val nyon = NyonRig.display()
        // The headset takes the default name with an audio device class, and the other takes the
        // default class with another name, so each filter is tried on its own.
        val headset = NyonDisplay("4712", address = "C0:FF:EE:00:47:12", deviceClass = BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)
        val other = NyonDisplay("4713", name = "Phone 4713", address = "C0:FF:EE:00:47:13")
        val events = AppRig.events()
        val pairing = openPairing()

        // The display is discovered last, so awaiting its name gives the other two time to show if
        // they would.
        listOf(headset, other, nyon).forEach { it.discover() }
        NyonRig.awaitText(pairing, nyon.name)
        assertEquals(listOf(nyon.address), events.of<DevicesDiscoveredEvent>().last().devices.map { it.id })
        assertFalse(UiRig.texts(pairing.window.decorView).any { it.contains(headset.name) || it.contains(other.name) })
    }

    @Test
    fun aNyonTappedRegistersWithTheBackendAndIsStoredAndSelected() {
        val display = NyonRig.display().attach()
        val events = AppRig.events()
        val pairing = openPairing()
        display.discover()
        NyonRig.awaitText(pairing, display.name)
        // Requests made before the tap are skipped, so awaitRequests checks only the two that the
        // pairing causes.
        val mark = AppRig.server.requests().size
        UiRig.tap(pairing.findViewById<RecyclerView>(R.id.recycler_view)!!.getChildAt(0))

        // The app asks the display over its own link to sync, and waits for it on its server.
        NyonRig.await("the app's sync request") { display.received.any { it.method == "GET" && it.path == "/sync" } }
        NyonRig.connect(display)
        // register returns a future; the wait polls isDone before get reads the status.
        val registered = display.register()
        NyonRig.await("the registration") { registered.isDone }
        assertEquals(200, registered.get().status)
        NyonRig.await("the paired display") { pairing.findViewById<View>(R.id.device_pairing_successful)!!.isShown }

        AppRig.awaitRequests(mark, listOf("POST app/system_bui27x", "GET app/devices/buis"))
        val stored = NyonManager.getInstance().nyonController.items.single()
        assertEquals(display.address, stored.id)
        assertEquals("4711", stored.description)
        // Exactly one DeviceResultEvent carries the added device, and that device must have a wifi
        // token.
        val added = events.of<DeviceResultEvent>().single().device as NyonDevice
        assertEquals(stored.id, added.id)
        assertNotNull(added.wifiToken)
        NyonRig.awaitText(launch, display.name)
    }

    @Test
    fun aDisplayThatRejectsOrDoesNotAnswerEndsTheAddWithItsError() {
        val display = NyonRig.display().attach()
        AppRig.signIn()
        val events = AppRig.events()
        val handler = AppRig.services.settingsStore.getHandler("BUI_27X")
        val found = NyonDevice.Builder().setDeviceName(display.name).setBluetoothAddress(display.address).build()

        // REJECT makes the handshake fail at once; null later leaves the sync request unanswered.
        display.handshakeAnswer = NyonDisplay.REJECT
        handler.addItem(found)
        NyonRig.await("the rejection") { events.of<DeviceItem>().isNotEmpty() }
        assertEquals(ConnectionError.BUI_CONNECT_REJECTED, events.of<DeviceItem>().single().status)

        display.handshakeAnswer = null
        handler.addItem(found)
        NyonRig.await("the unanswered sync request", 20_000) { display.received.isNotEmpty() }
        // Advances the main looper's clock by 20 seconds, so the timeout the test expects fires
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // The size is 2 because the rejection's DeviceItem stays recorded beside the timeout's.
        NyonRig.await("the timeout") { events.of<DeviceItem>().size == 2 }
        assertEquals(ConnectionError.BUI_CONNECT_TIMEOUT, events.of<DeviceItem>().last().status)
        // Neither attempt may leave the display in the handler's items.
        assertTrue(handler.items.isEmpty())
    }
}
