package com.bosch.ebike.app.common.ui.adddevice

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.communication.DisplayRig
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.system.BikeConnectionType
import com.bosch.ebike.app.common.system.event.DeviceResultEvent
import com.bosch.ebike.app.common.ui.troubleshooting.TroubleshootingActivity
import com.bosch.ebike.app.ui.LaunchActivity
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.stubs.display.BleDisplay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AddDeviceTest {
    private lateinit var rig: DisplayRig
    private lateinit var launch: LaunchActivity

    @Before
    fun setUp() {
        AppRig.setUp()
        // Frames only as the clock moves: My eBike's status icon blinks for as long as a display connects.
        ShadowChoreographer.setPaused(true)
        rig = DisplayRig()
        // Android's BLE scanning needs location turned on, so both providers are enabled before
        // any screen checks.
        val locations = AppRig.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    @After
    fun tearDown() {
        rig.close()
        AppRig.tearDown()
    }

    /** Signed in: My eBike's add button, the display type's page, its add button, the pairing screen. */
    private fun openPairing(): AddDeviceActivity {
        launch = UiRig.launch().get()
        return UiRig.openPairing(launch, BikeConnectionType.BLUETOOTH_LE)
    }

    /** The pairing screen from the add button: the display advertising, listed, tapped and paired. */
    private fun pairFound(display: BleDisplay): AddDeviceActivity {
        val pairing = openPairing()
        display.advertise()
        // The display has to be listed before the tap; the list shows it under its advertised
        // name.
        assertTrue("display listed", rig.runUntil { shown(pairing, display.name) })
        // The first child is the only display advertising.
        UiRig.tap(pairing.findViewById<RecyclerView>(R.id.recycler_view)!!.getChildAt(0))
        // The rig's state goes into the failure message; the pairing with its handshake gets 20 s.
        assertTrue("$rig", rig.runUntil(20000) { pairing.findViewById<View>(R.id.device_pairing_successful)!!.isShown })
        return pairing
    }

    private fun shown(activity: Activity, text: String) = UiRig.texts(activity.window.decorView).any { it.contains(text) }

    @Test
    fun aFoundDisplayTappedIsPairedRegisteredAndStaysAfterTheDeviceSync() {
        val display = BleDisplay(name = "Kiox 330", componentType = 35).attach()
        val email = AppRig.signIn().email
        val events = AppRig.events()
        // Request mark, so the device sync after the pairing is found among the later requests.
        val from = DisplayRig.backend.requests().size

        val pairing = pairFound(display)

        assertTrue(shown(pairing, "Kiox 330"))
        assertEquals(Activity.RESULT_OK, shadowOf(pairing).resultCode)
        // Both handshake steps reached the backend.
        assertTrue(DisplayRig.backend.requests().containsAll(listOf("POST /handshake/step1", "POST /handshake/step2")))
        // The record the pairing saved and announced (its selection and backend sync follow from this event).
        val paired = events.of<DeviceResultEvent>().single()
        assertTrue(paired.isSuccess)
        assertEquals(display.serialNumber, paired.device.description)
        // The saved record holds the serial as its description and the Bluetooth address as its
        // id.
        assertEquals(display.address, paired.device.id)
        // Registered during the pairing: the backend knows the display by its serial and scanned name.
        assertTrue(DisplayRig.backend.requests().contains("POST app/bui"))
        val known = DisplayRig.backend.user(email).buis().single()
        assertEquals(display.serialNumber, known["serial_number"].asString)
        assertEquals("Kiox 330", known["device_name"].asString)
        // The device sync the pairing starts keeps it, stored and listed on My eBike.
        pairing.finish()
        // Frames (and the bus's deliveries queued behind them) only as the clock moves: wait with the display rig.
        assertTrue("device sync", rig.runUntil(10000) { AppRig.requestsSince(from).contains("GET app/devices/buis") })
        assertTrue("the display still stored and listed", rig.runUntil(10000) {
            AppServices.getInstance().systemManager.selectedDevice?.description == display.serialNumber && shown(launch, "Kiox 330")
        })
        // My eBike must not show the "no device selected" text.
        assertFalse(shown(launch, launch.getString(R.string.ebike_selected_device_none)))
    }

    @Test
    fun troubleshootingASwitchedOffDisplayTogglesBluetoothAndReconnectsIt() {
        val display = BleDisplay(name = "Kiox 330", componentType = 35).attach()
        AppRig.signIn()
        pairFound(display).finish()
        display.switchOff()

        // My eBike: the display is not reachable, its footer offers the troubleshooting. Waited for
        // until the app has lost the link too: just after the pairing the footer can offer it while
        // the link is up, before the connection monitor has taken the new selection.
        val footer = launch.findViewById<ViewGroup>(R.id.my_ebike_selected_device_footer_container)!!
        // All three are needed: the link lost in the app, and the footer filled and showing the
        // troubleshoot text.
        assertTrue("$rig", rig.runUntil(20000) { !rig.manager.isConnectedTo(display.address) && footer.childCount > 0 && footer.findViewById<View>(R.id.troubleshoot_text_view)?.isShown == true })
        UiRig.tap(footer.getChildAt(0))
        val flow = UiRig.follow(launch, TroubleshootingActivity::class.java).get()
        val title = flow.findViewById<TextView>(R.id.troubleshootTitle)!!
        val button = flow.findViewById<Button>(R.id.troubleshootButton)!!
        assertEquals(flow.getString(R.string.device_troubleshoot_flow_start_title), title.text.toString())

        UiRig.tap(button)
        assertEquals(flow.getString(R.string.device_troubleshoot_flow_bluetooth_title), title.text.toString())
        UiRig.tap(button) // Bluetooth off now, and on again two seconds later
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The adapter is off at once; the state broadcasts the flow listens for are sent by hand
        // below, in order.
        assertFalse(adapter.isEnabled)
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF)
        // The button stays disabled while Bluetooth turns off.
        assertFalse(button.isEnabled)
        bluetooth(BluetoothAdapter.STATE_OFF)
        // Two seconds: the flow's delay before it turns Bluetooth on again.
        idle(2000)
        assertTrue(adapter.isEnabled)
        bluetooth(BluetoothAdapter.STATE_TURNING_ON)
        bluetooth(BluetoothAdapter.STATE_ON)
        // Time for the flow to move on once Bluetooth is back.
        idle(8000)
        assertEquals(flow.getString(R.string.device_troubleshoot_flow_check_device_title, "Kiox 330"), title.text.toString())

        UiRig.tap(button)
        idle(5000)
        assertEquals(flow.getString(R.string.device_troubleshoot_flow_add_device_button, "Kiox 330"), button.text.toString())
        // In reach again only now: the app retries the link on its own, and a display reached
        // before this step takes the flow straight to adding it.
        display.attach()
        UiRig.tap(button)
        val reconnect = UiRig.follow(flow, AddDeviceActivity::class.java).get()
        assertTrue("$rig", rig.runUntil(20000) { reconnect.findViewById<View>(R.id.device_pairing_successful)!!.isShown })
        assertTrue(rig.manager.isConnectedTo(display.address))
    }

    /** The platform's broadcast of the Bluetooth adapter's new state. */
    private fun bluetooth(state: Int) {
        AppRig.context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        // A short idle, so receivers run before the next state.
        idle(10)
    }

    /** Runs the main looper with the clock moving on, for the screens' delayed steps. */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
