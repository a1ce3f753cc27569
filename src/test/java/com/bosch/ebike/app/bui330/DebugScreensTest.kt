/*
 * Drives the display module's debug activities and its local CoAP server service under
 * Robolectric, with Bui330Rig pairing a simulated BLE display against the shared test backend.
 * Each screen test starts an activity by explicit intent and taps buttons by their label. It then
 * polls the result_content log through rig.runUntil until the expected text appears or the timeout
 * passes. The server test instead starts CoapServerService and queries it over loopback with a
 * Californium client. The rig is closed after every test, which withdraws any firmware offered to
 * the display.
 */
package com.bosch.ebike.app.bui330

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.bui330.debugmenu.CoapServerService
import com.bosch.ebike.app.bui330.debugmenu.DebugFirmwareUpdateActivity
import com.bosch.ebike.app.bui330.debugmenu.location.DebugLocationActivity
import com.bosch.ebike.app.bui330.debugmenu.mcsp.coap.DebugCoapActivity
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata.FirmwareUpdateState
import com.bosch.ebike.app.common.communication.DisplayRig
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.ActivityProtos.Activity as Ride
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.LocationSubscribeProtos.LocationSubscribe
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.TimezoneProtos.Timezone
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.UserProtos.User
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.VersionProtos.Version
import com.bosch.ebike.app.ui.settings.textView
import com.google.protobuf.ByteString
import com.google.protobuf.Timestamp
import org.eclipse.californium.core.CoapClient
import org.eclipse.californium.core.coap.CoAP.ResponseCode
import org.eclipse.californium.core.network.config.NetworkConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

/** The debug screens and the local CoAP server, started by intent as the host starts them. */
@RunWith(RobolectricTestRunner::class)
class DebugScreensTest {
    /**
     * bui pairs the simulated display; rig is its DisplayRig, used for waiting, for the app
     * context and for the app's services.
     */
    private val bui = Bui330Rig()
    private val rig = bui.rig

    @After
    fun tearDown() = bui.close()

    /**
     * setup() takes the activity through create, start and resume to a visible state, so its views
     * can be found and clicked.
     */
    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type, Intent(rig.app, type)).setup().get()

    private fun tap(screen: Activity, button: String) = textView(screen, button).performClick()

    /**
     * Polls the log until it contains text; on timeout, the failure message shows what the log
     * held.
     */
    private fun awaitLog(screen: Activity, text: String, timeoutMs: Long = 20000) {
        val log = screen.findViewById<TextView>(R.id.result_content)!!
        assertTrue("$text in ${log.text}", rig.runUntil(timeoutMs) { log.text.contains(text) })
    }

    @Test
    fun theCoapScreenEchoesPingsAndSendsDataToThePairedDisplay() {
        bui.pair()
        val screen = start(DebugCoapActivity::class.java)
        val endpoints = screen.findViewById<Spinner>(R.id.debug_spinner_endpoints)!!
        // Selects the one spinner entry equal to "/echo"; single() fails the test if there is no
        // such entry or more than one.
        endpoints.setSelection((0 until endpoints.count).single { endpoints.getItemAtPosition(it) == "/echo" })
        // The "Connected" toast and an enabled POST button show that the screen reached the paired
        // display before any button is tapped.
        assertEquals("Connected", ShadowToast.getTextOfLatestToast())
        assertTrue(textView(screen, "POST").isEnabled)

        tap(screen, "POST")
        awaitLog(screen, "Received: [testdata]")
        tap(screen, "Ping")
        awaitLog(screen, "Ping 20 bytes 50 times, average ping=")
        // The expected 600 bytes are 300 times 2.
        screen.findViewById<EditText>(R.id.input_data)!!.setText("300:2")
        tap(screen, "Data")
        awaitLog(screen, "Sent, and received data OK, 600 bytes (both ways)")
        // Twenty echoes of 60000 bytes; the screen retries a request without end, so the test waits for the last.
        tap(screen, "FOTA")
        awaitLog(screen, "Sent, and received data OK, 1200000 bytes (both ways)", 200_000)
    }

    @Test
    fun theFirmwareScreenListsTheDownloadWithItsMd5AndSyncsOnRequest() {
        // The firmware is offered before pairing, and the screen opens only once the stored
        // metadata reports DOWNLOAD_COMPLETE.
        bui.offer()
        bui.pair()
        bui.awaitState(FirmwareUpdateState.DOWNLOAD_COMPLETE)
        val screen = start(DebugFirmwareUpdateActivity::class.java)
        val md5 = bui.metadata()!!.md5Hash

        tap(screen, "Files")
        // The path ends in the version and the lower-case md5, while the md5Hash line shows it in
        // upper case; size 4000 is the rig's firmware length.
        awaitLog(screen, "Firmware_Downloads/${bui.display.serialNumber}/2.1.0.7_$md5\nsize:    4000\nmd5Hash: ${md5.uppercase()}")
        // Counting the backend requests first lets the later check look only at requests made
        // after the FOTA sync tap.
        val mark = DisplayRig.backend.requests().size
        tap(screen, "FOTA sync")
        awaitLog(screen, "NextAction Loaded:   ${bui.display.serialNumber}")
        assertTrue(DisplayRig.backend.requests().drop(mark).contains("GET /fota/default"))
        // The FOTA server shown is the test backend on the loopback address and its port.
        assertEquals("http://127.0.0.1:${DisplayRig.backend.port()}/fota", screen.findViewById<TextView>(R.id.fota_server)!!.text)
    }

    @Test
    fun theLocationScreenLogsTheDisplaysSubscriptionAndRidesAndCountsPositions() {
        // Done before pairing, so location is already on and the bind already answered when the
        // display subscribes.
        bui.trackingServiceOnBind()
        bui.pair()
        val screen = start(DebugLocationActivity::class.java)
        tap(screen, "Start")

        bui.ask("v1/location_subscribe", LocationSubscribe.newBuilder().setSubscribe(true).build().toByteArray())
        awaitLog(screen, "BUI want locations")
        bui.ask("v1/activity", Ride.newBuilder().setActivity(ByteString.copyFrom(byteArrayOf(0x0a, 0x01, 0x07))).build().toByteArray())
        awaitLog(screen, "New activity from BUI")
        // A simulated GPS fix must appear in the log as the first counted position.
        shadowOf(rig.app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.137
            longitude = 11.575
            time = System.currentTimeMillis()
        })
        awaitLog(screen, "Location nbr 1")
    }

    @Test
    fun theLocalCoapServerAnswersACoapClientOnThisMachine() {
        // Californium's configuration without a properties file in the working folder.
        NetworkConfig.setStandard(NetworkConfig.createStandardWithoutFile())
        // The app version "4.12.3-release" and release "15.0.2" must come back in the version
        // reply as 4, 12, 3 and 15, 0, 2.
        shadowOf(rig.app.packageManager).getInternalMutablePackageInfo(rig.app.packageName).versionName = "4.12.3-release"
        ShadowBuild.setVersionRelease("15.0.2")
        rig.signIn()
        // create() followed by startCommand(0, 1) runs the service as a started service; the
        // finally block destroys it even when an assertion fails.
        val service = Robolectric.buildService(CoapServerService::class.java, Intent(rig.app, CoapServerService::class.java))
            .create().startCommand(0, 1)
        try {
            // Californium's synchronous get() returns null when no answer arrives within the
            // timeout, which the location check relies on.
            fun get(path: String, timeoutMs: Long = 5000) = CoapClient("coap://127.0.0.1:5683/v1/$path").setTimeout(timeoutMs).get()

            assertEquals(rig.services.userManager.currentUser.email, User.parseFrom(get("user").payload).email)
            val version = Version.parseFrom(get("version").payload)
            assertEquals(listOf(4, 12, 3, 15, 0, 2), with(version) {
                listOf(softwareVersion.major, softwareVersion.minor, softwareVersion.bugfix,
                    operationSoftwareVersion.major, operationSoftwareVersion.minor, operationSoftwareVersion.bugfix)
            })
            // A release with fewer parts, such as "15", reads the missing ones as 0.
            ShadowBuild.setVersionRelease("15")
            assertEquals(listOf(15, 0, 0), with(Version.parseFrom(get("version").payload).operationSoftwareVersion) { listOf(major, minor, bugfix) })
            assertEquals(TimeZone.getDefault().id, Timezone.parseFrom(get("timezone").payload).timezone)
            val timestamp = get("timestamp")
            assertEquals(ResponseCode.CONTENT, timestamp.code)
            // The returned timestamp must lie within 10 seconds of the test's own clock.
            assertTrue(Math.abs(Timestamp.parseFrom(timestamp.payload).seconds - System.currentTimeMillis() / 1000) < 10)
            // The location resource takes no action on a request: no answer comes.
            assertNull(get("location", 1000))
        } finally {
            service.destroy()
        }
    }
}
