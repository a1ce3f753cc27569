package com.bosch.ebike.app.common.ui.adddevice

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import com.bosch.ebike.R
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.communication.DisplayRig
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.system.BikeConnectionType
import com.bosch.ebike.app.common.system.event.DeviceResultEvent
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.app.ui.registration.DeviceTypeSelectActivity
import com.bosch.ebike.stubs.display.BleDisplay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class AddDeviceTest {
    private lateinit var rig: DisplayRig

    @Before
    fun setUp() {
        AppRig.setUp()
        // Frames only as the clock moves: My eBike's status icon blinks for as long as a display connects.
        ShadowChoreographer.setPaused(true)
        rig = DisplayRig()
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
        val launch = UiRig.launch().get()
        UiRig.tap(launch.findViewById<View>(R.id.my_ebike_menu_item)!!)
        UiRig.tap(launch.findViewById<View>(R.id.my_ebike_fragment_none_selected_add_button)!!)
        val select = UiRig.follow(launch, DeviceTypeSelectActivity::class.java).get()
        val page = AppServices.getInstance().allDeviceScreens.indexOfFirst { it.deviceInfo == BikeConnectionType.BLUETOOTH_LE }
        select.findViewById<ViewPager>(R.id.add_device_image_pager)!!.currentItem = page
        UiRig.tap(select.findViewById<Button>(R.id.add_device_button_with_device_name)!!)
        return UiRig.follow(select, AddDeviceActivity::class.java).get()
    }

    private fun shown(activity: Activity, text: String) = UiRig.texts(activity.window.decorView).any { it.contains(text) }

    @Test
    fun aFoundDisplayTappedIsPairedAndStored() {
        val display = BleDisplay(name = "Kiox 330", componentType = 35).attach()
        AppRig.signIn()
        val pairing = openPairing()

        display.advertise()
        assertTrue("display listed", rig.runUntil { shown(pairing, "Kiox 330") })
        val row = pairing.findViewById<RecyclerView>(R.id.recycler_view)!!.getChildAt(0)
        val events = AppRig.events()
        UiRig.tap(row)

        assertTrue("$rig", rig.runUntil(20000) { pairing.findViewById<View>(R.id.device_pairing_successful)!!.isShown })
        assertTrue(shown(pairing, "Kiox 330"))
        assertEquals(Activity.RESULT_OK, shadowOf(pairing).resultCode)
        assertTrue(DisplayRig.backend.requests().containsAll(listOf("POST /handshake/step1", "POST /handshake/step2")))
        // The record the pairing saved and announced (its selection and backend sync follow from this event).
        val paired = events.of<DeviceResultEvent>().single()
        assertTrue(paired.isSuccess)
        assertEquals(display.serialNumber, paired.device.description)
        assertEquals(display.address, paired.device.id)
    }
}
