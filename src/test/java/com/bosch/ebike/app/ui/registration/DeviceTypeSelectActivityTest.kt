/*
 * Checks what the device type selection does when its add button is tapped under a given phone
 * state. phone sets the location permission, Bluetooth and both location providers through
 * Robolectric shadows. deviceTypeSelect signs in without devices and reaches the screen from the
 * My eBike tab's add button. pageOf moves the pager to a connection type's page and returns the
 * add button. With everything allowed, the tap starts AddDeviceActivity for result. Without the
 * permission the tap requests it, and with the permission but Bluetooth off it asks to enable
 * Bluetooth.
 */
package com.bosch.ebike.app.ui.registration

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import com.bosch.ebike.R
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.system.BikeConnectionType
import com.bosch.ebike.app.common.ui.adddevice.AddDeviceActivity
import com.bosch.ebike.app.ui.UiRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTypeSelectActivityTest {
    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    /** The phone's state: location permission, Bluetooth and the location providers. */
    private fun phone(permission: Boolean, bluetooth: Boolean, location: Boolean) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Grants or denies explicitly, so a state left by an earlier call is overwritten.
        if (permission) app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        else app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth)
        val locations = AppRig.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS and network providers are switched together, so location is on or off as a whole.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, location)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, location)
    }

    /** Signed in without devices: the My eBike tab's add button opens the device type selection. */
    private fun deviceTypeSelect(): DeviceTypeSelectActivity {
        AppRig.signIn()
        val launch = UiRig.launch().get()
        UiRig.tap(launch.findViewById<View>(R.id.my_ebike_menu_item)!!)
        UiRig.tap(launch.findViewById<View>(R.id.my_ebike_fragment_none_selected_add_button)!!)
        return UiRig.follow(launch, DeviceTypeSelectActivity::class.java).get()
    }

    /** Swipes to the page of the first device type connected over [type]; returns its add button. */
    private fun pageOf(activity: DeviceTypeSelectActivity, type: BikeConnectionType): Button {
        // Takes the pager's pages to be in allDeviceScreens' order; indexOfFirst gives -1 when no
        // screen uses the type.
        val page = AppServices.getInstance().allDeviceScreens.indexOfFirst { it.deviceInfo == type }
        activity.findViewById<ViewPager>(R.id.add_device_image_pager)!!.currentItem = page
        // One add button id serves every page, so it is looked up after the page change.
        return activity.findViewById(R.id.add_device_button_with_device_name)!!
    }

    private fun startedSoFar(activity: DeviceTypeSelectActivity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    @Test
    fun aDeviceTypePickedOpensItsPairing() {
        phone(permission = true, bluetooth = true, location = true)
        val activity = deviceTypeSelect()
        UiRig.tap(pageOf(activity, BikeConnectionType.BLUETOOTH_LE))
        // Pairing is started for result, so it is read from that queue and not from plain starts.
        val pairing = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AddDeviceActivity::class.java.name, pairing.intent.component!!.className)
        assertEquals(AddDeviceActivity.Mode.ADD_DEVICE.name, pairing.intent.getStringExtra("mode"))
        // Picking the BLUETOOTH_LE page gives device_type BUI_3XX and mode ADD_DEVICE in the
        // extras.
        assertEquals("BUI_3XX", pairing.intent.getStringExtra("device_type"))
    }

    @Test
    fun missingPermissionOrBluetoothIsAskedForFirst() {
        phone(permission = false, bluetooth = false, location = true)
        val activity = deviceTypeSelect()
        val add = pageOf(activity, BikeConnectionType.BLUETOOTH_LE)

        UiRig.tap(add)
        // With the permission denied, the tap must request fine location and must not open
        // pairing.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertTrue(startedSoFar(activity).none { it.component?.className == AddDeviceActivity::class.java.name })

        phone(permission = true, bluetooth = false, location = true)
        UiRig.tap(add)
        val started = startedSoFar(activity)
        // Exactly one start since the last drain, and it is the Bluetooth enable request rather
        // than pairing.
        assertEquals(listOf(BluetoothAdapter.ACTION_REQUEST_ENABLE), started.map { it.action })
    }
}
