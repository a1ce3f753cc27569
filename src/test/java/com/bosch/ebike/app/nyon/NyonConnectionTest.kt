/*
 * Covers the link between the selected display and the app in four cases. The display connects
 * until the notification's stop action ends the link, and a display with the wrong name gets no
 * server. Troubleshooting succeeds on registration and fails on silence, and an outdated display's
 * software leads on to troubleshooting. Connection progress is read from
 * DeviceCommunicationStateChangedEvent in the order AppRig recorded it. Timeouts are passed by
 * advancing the main looper rather than by waiting.
 */
package com.bosch.ebike.app.nyon

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.system.event.CommunicationState
import com.bosch.ebike.app.common.system.event.DeviceCommunicationStateChangedEvent
import com.bosch.ebike.app.common.ui.adddevice.AddDeviceActivity
import com.bosch.ebike.app.common.ui.troubleshooting.TroubleshootingActivity
import com.bosch.ebike.app.common.ui.adddevice.events.DeviceConnectionTroubleshootingFinishedEvent
import com.bosch.ebike.app.common.ui.adddevice.events.DeviceConnectionTroubleshootingFinishedEvent.TroubleshootingResult
import com.bosch.ebike.app.common.util.PreferenceStorage
import com.bosch.ebike.app.nyon.ui.firmware.NyonFirmwareUpdateActivity
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.stubs.display.RfcommServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NyonConnectionTest {
    @Before
    fun setUp() = NyonRig.setUp()

    @After
    fun tearDown() = NyonRig.tearDown()

    /**
     * Lists communication states in the order they were recorded since the recorder was made.
     */
    private fun AppRig.Events.states() = of<DeviceCommunicationStateChangedEvent>().map { it.communicationState }

    @Test
    fun theSelectedDisplayConnectsToTheAppsServerUntilTheNotificationsStopEndsIt() {
        val display = NyonRig.display()
        val events = AppRig.events()
        NyonRig.signedInWith(display)

        NyonRig.connect(display)
        // Comparing whole lists means no other state may have been posted before ESTABLISHED.
        NyonRig.await("the connected display") { events.states() == listOf(CommunicationState.ESTABLISHED) }
        assertTrue(NyonManager.getInstance().nyonController.getItemState(NyonManager.getInstance().nyonController.items.single())
            == CommunicationState.ESTABLISHED)

        // The stop action of the service's notification.
        AppRig.context.sendBroadcast(Intent("nyon.stop.bt"))
        // Stopping appends INACTIVE and also sets the connect-blocked preference.
        NyonRig.await("the stopped link") { events.states() == listOf(CommunicationState.ESTABLISHED, CommunicationState.INACTIVE) }
        assertTrue(PreferenceStorage.isConnectBlocked(AppRig.context))
        assertEquals(CommunicationState.INACTIVE, NyonManager.getInstance().nyonController.getItemState(NyonManager.getInstance().nyonController.items.single()))
    }

    @Test
    fun aDisplayWhoseNameDoesNotEndInFourDigitsGetsNoServer() {
        NyonRig.signedInWith(NyonRig.display("12x4"))
        // Waiting until a device is selected keeps the empty check from passing before the app has
        // acted.
        NyonRig.await("the selection handled") { AppRig.services.systemManager.selectedDevice != null }
        assertTrue(RfcommServers.listening.isEmpty())
    }

    @Test
    fun troubleshootingEndsWhenTheDisplayRegistersAndFailsWhenItDoesNotAnswer() {
        val display = NyonRig.display().attach()
        NyonRig.signedInWith(display)
        NyonRig.connect(display)
        NyonRig.await("the display's address") { AppRig.services.systemManager.selectedDevice?.id == display.address }
        // The recorder starts after sign-in and connect, so single() later counts only
        // troubleshooting results.
        val events = AppRig.events()

        // The add screen in troubleshooting mode, with the intent the troubleshooting screen starts.
        val screen = Robolectric.buildActivity(AddDeviceActivity::class.java, AddDeviceActivity.createIntent(AppRig.context,
            AddDeviceActivity.Mode.TROUBLESHOOT_SELECTED_DEVICE, "BUI_27X")).setup().get()
        // The display's first received request is the app's sync request from the troubleshooting
        // screen.
        NyonRig.await("the app's sync request") { display.received.size == 1 }
        NyonRig.connect(display)
        val registered = display.register()
        // The screen's success view and the SUCCESS event are checked before the registration's
        // own result.
        NyonRig.await("the reconnected display") { screen.findViewById<View>(R.id.device_pairing_successful)!!.isShown }
        assertEquals(TroubleshootingResult.SUCCESS, events.of<DeviceConnectionTroubleshootingFinishedEvent>().single().result)
        NyonRig.await("the registration") { registered.isDone }
        assertEquals(200, registered.get().status)

        display.handshakeAnswer = null
        // Selecting the same device again starts a second troubleshooting attempt, this time with
        // no handshake answer.
        AppRig.services.settingsStore.getHandler("BUI_27X").selectItem(AppRig.services.systemManager.selectedDevice)
        NyonRig.await("the unanswered sync request", 20_000) { display.received.size == 2 }
        // Advancing the main looper 20 seconds lets the app's wait run out, which the test expects
        // to end as FAILURE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        NyonRig.await("the failed troubleshooting") { events.of<DeviceConnectionTroubleshootingFinishedEvent>().size == 2 }
        assertEquals(TroubleshootingResult.FAILURE, events.of<DeviceConnectionTroubleshootingFinishedEvent>().last().result)
    }

    @Test
    fun aDisplayBelowTheRequiredSoftwareLeadsFromMyEbikeToTheFirmwareScreenAndOnToTroubleshooting() {
        // Reports version 1.6.0, which the test expects to be below the required software.
        val display = NyonRig.display(version = "1.6.0")
        NyonRig.signedInWith(display)
        // The display reports its software over its link.
        NyonRig.connect(display)
        // The registration's result is not awaited; the wait is on the software version the
        // display reports.
        display.register()
        NyonRig.await("the display's software") { NyonManager.getInstance().nyonController.items.single().swVersionFromSystemSet == "1.6.0" }

        val launch = UiRig.launch().get()
        UiRig.tap(launch.findViewById<View>(R.id.my_ebike_menu_item)!!)
        val link = launch.findViewById<TextView>(R.id.firmware_update_link)!!
        NyonRig.await("the firmware update link") { link.isShown }
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        val firmware = UiRig.follow(launch, NyonFirmwareUpdateActivity::class.java).get()
        UiRig.tap(firmware.findViewById<View>(R.id.reconnect_button)!!)
        UiRig.follow(firmware, TroubleshootingActivity::class.java)
        // Moving on to troubleshooting closes the firmware screen.
        assertTrue(firmware.isFinishing)
    }
}
