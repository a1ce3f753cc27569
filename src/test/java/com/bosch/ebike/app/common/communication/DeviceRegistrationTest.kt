/*
 * Checks device registration at the backend. With a signed-in user, connectWithDeviceInfo must
 * leave exactly one BUI record with the display's serial number. That record must carry the names
 * passed in, the display's revisions and a non-empty rollout token. The second test drives
 * DeviceRegistrationClient directly: fetchBuiToken returns a token, and while the backend blocks
 * the app version it returns null and registerDevice reports false. tearDown lifts the block
 * because DisplayRig.backend is the run's one server.
 */
package com.bosch.ebike.app.common.communication

import com.bosch.ebike.app.common.communication.token.DeviceRegistrationClient
import com.bosch.ebike.stubs.display.BleDisplay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeviceRegistrationTest {
    private val rig = DisplayRig()

    @After
    fun tearDown() {
        // Unblocks before closing the rig so the blocked app version cannot carry over to later
        // tests on the same server.
        DisplayRig.backend.setAppVersionBlocked(false)
        rig.close()
    }

    @Test
    fun connectingWithDeviceInfoRegistersTheDisplayAndGetsItsToken() {
        val display = BleDisplay().attach()
        rig.signIn("owner@example.com")

        rig.manager.connectWithDeviceInfo(display.address, rig.router(), "Kiox line", "My display", "test")

        assertTrue(rig.runUntil(15000) { rig.manager.isConnectedTo(display.address) })
        // single() fails if no BUI or more than one BUI of this user has the display's serial
        // number.
        val bui = DisplayRig.backend.user("owner@example.com").buis().single { it["serial_number"].asString == display.serialNumber }
        assertEquals("My display", bui["device_name"].asString)
        assertEquals("Kiox line", bui["device_line_name"].asString)
        // The display's hardware revision is stored as type_part_number and its firmware revision
        // as software_version.
        assertEquals(display.hardwareRevision, bui["type_part_number"].asString)
        assertEquals(display.firmwareRevision, bui["software_version"].asString)
        assertTrue(bui["rollout_security_token"].asString.isNotEmpty())
    }

    @Test
    fun fetchBuiTokenReturnsTheBackendTokenAndNullWhenRefused() {
        rig.signIn()
        val client = DeviceRegistrationClient(rig.services.restClient)

        // Runs fetchBuiToken on the common pool; get waits at most 10 seconds and throws
        // TimeoutException if no value came.
        val token = CompletableFuture.supplyAsync { client.fetchBuiToken("4242000330", "BUI330-0001", "My display", "Kiox line") }
            .get(10, TimeUnit.SECONDS)
        assertNotNull(token)
        assertTrue(token!!.token.isNotEmpty())

        DisplayRig.backend.setAppVersionBlocked(true)
        assertNull(CompletableFuture.supplyAsync { client.fetchBuiToken("4242000330", "BUI330-0001", "x", "y") }.get(10, TimeUnit.SECONDS))
        var registered: Boolean? = null
        // registerDevice reports through its callback, so the test runs the rig until the status
        // is set; false is expected while the app version is blocked.
        client.registerDevice("4242000330", "x", "y", "z", "w") { _, status -> registered = status }
        assertTrue(rig.runUntil { registered != null })
        assertEquals(false, registered)
    }
}
