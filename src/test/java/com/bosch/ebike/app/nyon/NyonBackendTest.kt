/*
 * Follows one display from the backend's device list into the app, then through a reported sync,
 * to its removal from the details screen. The finished sync is checked both in the app's own sync
 * store and at the backend server. The remove screen is first tried while the phone is bonded with
 * the display, and there removal is refused. After unbonding, the confirmed removal clears both
 * the app's list and the server's.
 */
package com.bosch.ebike.app.nyon

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import com.bosch.ebike.R
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.nyon.storage.PersisterDatabaseHelper
import com.bosch.ebike.app.nyon.storage.SyncDataStore
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.app.ui.settings.row
import com.bosch.ebike.app.ui.myebike.BikeRemoveActivity
import com.bosch.ebike.app.ui.myebike.BuiDeviceDetailsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NyonBackendTest {
    @Before
    fun setUp() = NyonRig.setUp()

    @After
    fun tearDown() = NyonRig.tearDown()

    /**
     * A getter, so each await lambda reads the controller's current list.
     */
    private val nyons get() = NyonManager.getInstance().nyonController.items

    @Test
    fun theBackendsDisplayIsStoredWithItsDriveUnitReportsItsSyncAndIsRemovedFromItsDetails() {
        val display = NyonRig.display()
        val email = NyonRig.signedInWith(display).email
        // The backend's list and the bike links, as the device sync applied them.
        NyonRig.await("the display's drive unit") { nyons.singleOrNull()?.owner == "DU-4711" }
        assertEquals("04070101", nyons.single().encodedSerialNumber)

        // The display reports a finished sync; the app keeps the time and sends it on.
        NyonRig.connect(display)
        // request returns a future; its status is read only after the backend shows the sync time.
        val done = display.request("POST", "/syncdone")
        NyonRig.await("the sync time at the backend") { AppRig.server.user(email).buis().single().has("last_synced") }
        assertEquals(200, done.get().status)
        // Opens the app's sync store directly, with a new database helper, to read what the app
        // kept.
        val kept = SyncDataStore(PersisterDatabaseHelper(AppRig.context), AppRig.services.eventBus).lastSyncTimestamps.single()
        assertEquals("04070101", kept.encodedBuiSerial)
        // The time kept locally must equal the last_synced value the app sent on.
        assertEquals(kept.timestamp, AppRig.server.user(email).buis().single()["last_synced"].asLong)

        val launch = UiRig.launch().get()
        UiRig.tap(launch.findViewById<View>(R.id.my_ebike_menu_item)!!)
        NyonRig.awaitText(launch, display.name)
        UiRig.tap(launch.findViewById<View>(R.id.my_ebike_selected_device_container)!!)
        val details = UiRig.follow(launch, BuiDeviceDetailsActivity::class.java).get()
        NyonRig.awaitText(details, "Remove")
        // Bonded with the phone, it cannot be removed: the remove screen says so.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + display.device)
        // Earlier recorded activity starts are cleared, so the next recorded one comes from the
        // Remove tap.
        shadowOf(AppRig.context as Application).clearNextStartedActivities()
        UiRig.tap(row(details, "Remove"))
        val remove = UiRig.follow(details, BikeRemoveActivity::class.java)
        assertTrue(UiRig.texts(remove.get().window.decorView).containsAll(listOf(display.name,
            "The selected eBike cannot be removed. Remove its pairing in the Bluetooth settings of your phone first.")))
        assertFalse(remove.get().findViewById<View>(R.id.bike_remove_button)!!.isEnabled)
        remove.get().onBackPressed()
        // The remove screen's lifecycle is ended before the details screen is used again.
        remove.pause().stop().destroy()

        // Unpaired in the phone's settings, it is removed from its details screen, which closes.
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices - display.device)
        UiRig.tap(row(details, "Remove"))
        // Confirms the dialog that the second Remove tap opens.
        UiRig.tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))

        NyonRig.await("the closed details") { details.isFinishing }
        // The toast text serves as the failure message, and only its ending is checked.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("${display.name} was removed."))
        assertTrue(nyons.isEmpty())
        assertTrue(AppRig.server.user(email).buis().isEmpty())
    }
}
