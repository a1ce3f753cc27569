package com.bosch.ebike.app.common.communication

import android.content.Context
import android.os.BatteryManager
import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory
import com.bosch.ebike.app.common.communication.coap.CoapResult
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.BatteryProtos
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.EndpointsProtos.Endpoints
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.LicensesProtos.Licenses
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.TimestampProtos
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.TimezoneProtos
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.UserProtos
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.VersionProtos
import com.bosch.ebike.stubs.display.BleDisplay
import org.eclipse.californium.core.coap.CoAP.ResponseCode
import org.eclipse.californium.core.coap.Request
import org.eclipse.californium.core.coap.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoapServerTest {
    private val rig = DisplayRig()
    private val display = BleDisplay().attach()
    private val messages = CoapMessageFactory.getInstance()

    @Before
    fun setUp() {
        // The phone: an installed app version, an OS release and a battery level.
        shadowOf(rig.app.packageManager).getInternalMutablePackageInfo(rig.app.packageName).versionName = "4.12.3.77-release"
        ShadowBuild.setVersionRelease("15.0")
        shadowOf(rig.app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87)
        rig.connect(display)
    }

    @After
    fun tearDown() = rig.close()

    private fun ask(request: Request): Response {
        val answer = display.coap!!.request(request)
        assertTrue(rig.runUntil { answer.isDone })
        return (answer.get() as CoapResult.Success).response
    }

    private fun get(path: String) = ask(messages.createGetRequest(path))

    @Test
    fun theDisplaysRequestsGetTheAnswersTheHandlersCompute() {
        val echo = ask(messages.createPostRequest("v1/echo", "hello".toByteArray()))
        assertEquals(ResponseCode.CONTENT, echo.code)
        assertEquals("hello", echo.payloadString)

        val version = VersionProtos.Version.parseFrom(get("v1/version").payload)
        assertEquals(listOf(4, 12, 3, 77), version.softwareVersion.let { listOf(it.major, it.minor, it.bugfix, it.internal) })
        assertEquals(listOf(15, 0, 0, 0), version.operationSoftwareVersion.let { listOf(it.major, it.minor, it.bugfix, it.internal) })

        val user = UserProtos.User.parseFrom(get("v1/user").payload)
        assertEquals(rig.services.userManager.currentUser.email, user.email)
        assertEquals("Rita", user.firstName)

        assertEquals(TimeZone.getDefault().id, TimezoneProtos.Timezone.parseFrom(get("v1/timezone").payload).timezone)
        val seconds = TimestampProtos.Timestamp.parseFrom(get("v1/timestamp").payload).timestamp.seconds
        assertTrue(Math.abs(seconds - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())) < 10)

        assertEquals(87, BatteryProtos.Battery.parseFrom(get("v1/battery").payload).stateOfCharge)

        val endpoints = Endpoints.parseFrom(get("endpoints").payload).endpointsList.toSet()
        assertTrue(endpoints.containsAll(listOf("v1/echo", "v1/version", "v1/user", "v1/timezone", "v1/timestamp",
            "v1/battery", "v1/backend_token", "v1/saved_route_list", "v1/saved_route_details", "v1/saved_destinations",
            "v1/udams", "v1/licenses", "v1/location", "endpoints")))

        val licenses = get("v1/licenses")
        assertEquals(ResponseCode.CONTENT, licenses.code)
        assertEquals(0, Licenses.parseFrom(licenses.payload).licensesCount)
    }

    @Test
    fun withoutASelectedBikeTheBikeDataEndpointsAnswerNoDevice() {
        for (path in listOf("v1/saved_route_list", "v1/saved_route_details", "v1/saved_destinations", "v1/udams", "v1/backend_token")) {
            val answer = get(path)
            assertEquals(path, ResponseCode.INTERNAL_SERVER_ERROR, answer.code)
            assertEquals(path, "No device", answer.payloadString)
        }
    }

    @Test
    fun anUnknownPathGetsNotFoundAndAMissingBatteryReadingForbidden() {
        val unknown = get("v1/no_such_thing")
        assertEquals(ResponseCode.NOT_FOUND, unknown.code)
        assertEquals("No such endpoint", unknown.payloadString)

        shadowOf(rig.app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 0)
        assertEquals(ResponseCode.FORBIDDEN, get("v1/battery").code)
    }
}
