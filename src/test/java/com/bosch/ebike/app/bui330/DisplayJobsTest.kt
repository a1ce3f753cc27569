/*
 * Tests what a paired simulated display gets from the app over CoAP. It covers the downloaded
 * firmware served in byte ranges, with progress shown on My eBike, and a ride posted by the
 * display reaching the backend. A location subscription must bind and unbind the tracking service,
 * and a reconnect must bring a battery notification. While subscribed, a single GPS fix must be
 * forwarded to the display. Each test uses a fresh Bui330Rig, closed after the test.
 */
package com.bosch.ebike.app.bui330

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.view.View
import com.bosch.ebike.R
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata.FirmwareUpdateState
import com.bosch.ebike.app.common.communication.DisplayRig
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.ActivityProtos.Activity
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.LocationProtos
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.LocationSubscribeProtos.LocationSubscribe
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.NotificationProtos.Notification
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.NotificationProtos.NotificationType
import com.bosch.ebike.app.common.location.LocationProgress
import com.bosch.ebike.app.ui.UiRig
import com.google.protobuf.ByteString
import org.eclipse.californium.core.coap.CoAP.ResponseCode
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** What a paired display asks of the app and gets from it over CoAP. */
@RunWith(RobolectricTestRunner::class)
class DisplayJobsTest {
    private val bui = Bui330Rig()
    private val rig = bui.rig

    @After
    fun tearDown() = bui.close()

    /**
     * Posts a LocationSubscribe with the given flag as the display would, and requires a CREATED
     * answer.
     */
    private fun subscribe(on: Boolean) =
        assertEquals(ResponseCode.CREATED, bui.ask("v1/location_subscribe", LocationSubscribe.newBuilder().setSubscribe(on).build().toByteArray()).code)

    @Test
    fun theDownloadedFirmwareGoesToTheDisplayInRangesWithItsProgressOnMyEbike() {
        // Frames only as the clock moves: My eBike's status icon blinks for as long as a display connects.
        ShadowChoreographer.setPaused(true)
        bui.offer()
        bui.pair()
        bui.awaitState(FirmwareUpdateState.DOWNLOAD_COMPLETE)
        val launch = UiRig.launch().get()
        UiRig.tap(launch.findViewById<View>(R.id.my_ebike_menu_item)!!)

        // The 4000-byte firmware is fetched in two ranges, up to byte 2000 and then from byte
        // 2000, and each range is compared with that slice.
        val first = bui.display.coap!!.fetchFirmware(2000, until = 2000)
        assertTrue(rig.runUntil(10000) { first.isDone })
        assertArrayEquals(bui.firmware.copyOf(2000), first.get())
        // With half the firmware sent, the last LocationProgress percent must lie between 1 and
        // 99; the handler and the My eBike text must then show that same value.
        val progress = bui.events.of<LocationProgress>().last().percent
        assertTrue("$progress", progress in 1..99)
        assertTrue(rig.runUntil(10000) { bui.module.handler.fotaProgress == progress })
        UiRig.awaitText(launch, "Software update transfer: $progress%")

        val rest = bui.display.coap!!.fetchFirmware(2000, from = 2000)
        assertTrue(rig.runUntil(10000) { rest.isDone })
        assertArrayEquals(bui.firmware.copyOfRange(2000, 4000), rest.get())
        // After the second range, the handler's progress must rise above the halfway value.
        assertTrue(rig.runUntil(10000) { bui.module.handler.fotaProgress > progress })
    }

    @Test
    fun aRideFromTheDisplayIsUploadedAndItsLocationSubscriptionBindsTracking() {
        bui.pair()
        val ride = byteArrayOf(0x0a, 0x03, 0x01, 0x02, 0x03)

        assertEquals(ResponseCode.CREATED, bui.ask("v1/activity", Activity.newBuilder().setActivity(ByteString.copyFrom(ride)).build().toByteArray()).code)
        val account = DisplayRig.backend.user(rig.services.userManager.currentUser.email)
        // The signed-in user's backend account must receive an upload whose bytes equal the ride
        // field that was sent.
        assertTrue(rig.runUntil(10000) { account.gpbUploads().any { it.contentEquals(ride) } })

        // The tracking service's bind is answered first; subscribing with true must then bind a
        // service connection, and subscribing with false must unbind one.
        bui.trackingServiceOnBind()
        subscribe(true)
        assertTrue(rig.runUntil(10000) { shadowOf(rig.app).boundServiceConnections.isNotEmpty() })
        subscribe(false)
        assertTrue(rig.runUntil(10000) { shadowOf(rig.app).unboundServiceConnections.isNotEmpty() })
    }

    @Test
    fun theDisplayGetsThePhonesBatteryLevelWhenItConnectsAndPositionsWhileSubscribed() {
        shadowOf(rig.app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        bui.trackingServiceOnBind()
        bui.pair()
        // Switched off and on again, the selected display is connected anew and told the battery level.
        bui.display.switchOff()
        assertTrue(rig.runUntil(10000) { !rig.manager.isConnectedTo(bui.display.address) })
        bui.display.attach().advertise()
        assertTrue("$rig", rig.runUntil(20000) {
            bui.display.coap != null && bui.received("v1/notification").any { Notification.parseFrom(it.payload).notificationType == NotificationType.BATTERY_MODIFIED }
        })

        subscribe(true)
        shadowOf(rig.app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.137
            longitude = 11.575
            time = System.currentTimeMillis()
        })
        assertTrue(rig.runUntil(10000) { bui.received("v1/location").isNotEmpty() })
        // runUntil returns false when the condition never holds within 1000 ms, so this asserts
        // that the position went out only once.
        assertFalse("the position went out twice", rig.runUntil(1000) { bui.received("v1/location").size > 1 })
        val position = LocationProtos.Location.parseFrom(bui.received("v1/location").single().payload).location
        // Coordinates go out scaled by ten million: 48.137 becomes 481370000 and 11.575 becomes
        // 115750000.
        assertEquals(481370000, position.latitudeAbsolute)
        assertEquals(115750000, position.longitudeAbsolute)
    }
}
