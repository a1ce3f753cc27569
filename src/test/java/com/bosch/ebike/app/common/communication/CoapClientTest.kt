/*
 * Runs CoapRequests' factory methods end to end. setUp signs in and connects the rig to a
 * BleDisplay. rig.send pushes each request through the app's CoAP manager and runs the loop until
 * a CoapResult arrives, or returns null after its timeout. The display's coap keeps every request
 * it received, so tests decode the protobuf payload on either side to check what each factory
 * encodes. The remaining tests cover a location request that gets no answer, an unknown
 * notification kind, and a link that is already closed.
 */
package com.bosch.ebike.app.common.communication

import com.bosch.ebike.app.common.communication.coap.CoapRequests
import com.bosch.ebike.app.common.communication.coap.CoapRequests.NotificationKind
import com.bosch.ebike.app.common.communication.coap.CoapResult
import com.bosch.ebike.app.common.communication.coap.LocationData
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.DisablerServiceBuiRequestProtos.DisablerServiceBuiRequest
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.EndpointsProtos.Endpoints
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.LocationProtos
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.NotificationProtos
import com.bosch.ebike.stubs.display.BleDisplay
import com.bosch.ebike.stubs.display.DisplayCoap
import org.eclipse.californium.core.coap.CoAP.ResponseCode
import org.eclipse.californium.core.coap.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoapClientTest {
    private val rig = DisplayRig()
    /**
     * Attached at construction, before setUp connects to it; JUnit builds a new instance per test,
     * so each test gets its own rig and display.
     */
    private val display = BleDisplay().attach()
    private val requests = CoapRequests()

    @Before
    fun setUp() = rig.connect(display)

    @After
    fun tearDown() = rig.close()

    /**
     * Any result but Success, including null when no answer came in time, makes the cast throw and
     * fails the test.
     */
    private fun response(result: CoapResult?) = (result as CoapResult.Success).response

    /**
     * rig.connect waits until display.coap is set, so the !! holds after setUp; last() is the
     * request the display received most recently.
     */
    private fun lastReceived(): Request = display.coap!!.received.last()

    @Test
    fun eachRequestReachesTheDisplayAndItsAnswerComesBack() {
        val echo = response(rig.send(display, requests.createEchoRequest(byteArrayOf(1, 2, 3))))
        assertEquals(ResponseCode.CONTENT, echo.code)
        assertArrayEquals(byteArrayOf(1, 2, 3), echo.payload)

        val endpoints = response(rig.send(display, requests.createEndpointsRequest()))
        // The display answers the endpoints request with its RESOURCES list, so the decoded
        // endpoints must match it exactly.
        assertEquals(DisplayCoap.RESOURCES, Endpoints.parseFrom(endpoints.payload).endpointsList)

        val notification = response(rig.send(display, requests.createNotificationRequest(NotificationKind.ROUTES_MODIFIED)!!))
        assertEquals(ResponseCode.CHANGED, notification.code)
        assertEquals(NotificationProtos.NotificationType.ROUTES_MODIFIED,
            NotificationProtos.Notification.parseFrom(lastReceived().payload).notificationType)

        // Activating with true encodes ACTIVATE_SERVICE, and the key string travels in the k0
        // field as UTF-8 bytes.
        val activate = response(rig.send(display, requests.createDisablerServiceRequest(true, "k0-secret")))
        assertEquals(ResponseCode.CHANGED, activate.code)
        val disabler = DisablerServiceBuiRequest.parseFrom(lastReceived().payload)
        assertEquals(DisablerServiceBuiRequest.RequestID.ACTIVATE_SERVICE, disabler.requestType)
        assertEquals("k0-secret", disabler.k0.toStringUtf8())

        assertEquals(ResponseCode.CHANGED, response(rig.send(display, requests.createSoundRequest(true))).code)
        // The sound request uses the same DisablerServiceBuiRequest message, with SOUND_ON for
        // true.
        assertEquals(DisablerServiceBuiRequest.RequestID.SOUND_ON, DisablerServiceBuiRequest.parseFrom(lastReceived().payload).requestType)
    }

    @Test
    fun locationIsSentWithoutWaitingForAnAnswer() {
        val request = requests.createLocationRequest(LocationData(1_500L, 48.1234567, 9.7654321))

        // No handler result comes within 1000 ms, so send returns null; the next line then waits
        // for the display to record the request at v1/location.
        assertNull(rig.send(display, request, timeoutMs = 1000))

        assertTrue(rig.runUntil { display.coap!!.received.any { it.options.uriPathString == "v1/location" } })
        val location = LocationProtos.Location.parseFrom(lastReceived().payload)
        // Coordinates are sent as degrees times ten million: 48.1234567 becomes 481234567 and
        // 9.7654321 becomes 97654321, while the timestamp of 1500 ms arrives as 1 whole second.
        assertEquals(481234567, location.location.latitudeAbsolute)
        assertEquals(97654321, location.location.longitudeAbsolute)
        assertEquals(1L, location.timestamp.seconds)
    }

    @Test
    fun unknownKindsGiveNoNotificationAndAClosedLinkFailsTheRequest() {
        assertNull(requests.createNotificationRequest(NotificationKind.UNKNOWN))
        // The CoAP manager is fetched before disconnecting, so the test still holds it after the
        // link is closed.
        val coap = rig.manager.getCoapManager(display.address)!!
        rig.manager.disconnect()

        // No runUntil follows sendRequest, so the assertion holds only if the handler is called
        // with Failure during sendRequest itself.
        var result: CoapResult? = null
        coap.sendRequest(requests.createEchoRequest(byteArrayOf(9)).transport, requests.createEchoRequest(byteArrayOf(9)).message,
            object : com.bosch.ebike.app.common.communication.coap.CoapResultHandler {
                override fun execute(coapResult: CoapResult) {
                    result = coapResult
                }
            })
        assertEquals(CoapResult.Failure, result)
    }
}
