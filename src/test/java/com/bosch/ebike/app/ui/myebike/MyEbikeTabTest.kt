/*
 * Covers the My eBike tab and the detail screens behind it: display, bike, drive unit and battery.
 * It also covers battery and bike removal and switching between two displays. signedInWithSystem
 * signs in and waits until the login's sync and background work are done. It then posts one system
 * per display through the app's REST client, syncs, and waits for one bike and one battery per
 * display. UI steps match visible texts, tap a label's nearest clickable ancestor and read the
 * support AlertDialog shown last. Outcomes are checked on the screens, in the server's record for
 * the user and in the local database.
 */
package com.bosch.ebike.app.ui.myebike

import android.app.Activity
import android.content.DialogInterface
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.model.AppRig.await
import com.bosch.ebike.app.common.rest.dto.BatteryPackDTO
import com.bosch.ebike.app.common.rest.dto.Bui3xxUpdate
import com.bosch.ebike.app.common.rest.dto.SystemSetDriveUnitUpdateDTO
import com.bosch.ebike.app.common.rest.dto.SystemSetWithBui3xxUpdateDTO
import com.bosch.ebike.app.common.system.event.ResetEvent
import com.bosch.ebike.app.ui.LaunchActivity
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.app.ui.ebike.DeviceSelectionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MyEbikeTabTest {
    /**
     * Getters, so each use reads the services of the current test rather than a value captured at
     * construction, before setUp.
     */
    private val services get() = AppRig.services
    private val db get() = services.databaseHelper
    /**
     * Set by signedInWithSystem; a test that reads it without that helper throws, since it is
     * lateinit.
     */
    private lateinit var email: String

    @Before
    fun setUp() {
        AppRig.setUp()
    }

    @After
    fun tearDown() = AppRig.tearDown()

    private fun reportSystem(display: String, driveUnit: String, batteries: List<String>) {
        // Only the serials vary between calls. The line name, part numbers and versions are fixed,
        // and they are the values the detail tests look for.
        val system = SystemSetWithBui3xxUpdateDTO().apply {
            setBui(Bui3xxUpdate().setSerialNumber(display).setDeviceLineName("Kiox").setPartNumber("1270020").setSoftwareVersion("1.6.0"))
            this.driveUnit = SystemSetDriveUnitUpdateDTO().setSerialNumber(driveUnit).setTypePartNumber("0275007042")
                .setMaxSpeedForUdam(25).setSoftwareVersion("3.1.0")
            setBatteryPacks(batteries.map { BatteryPackDTO().setSerialNumber(it).setTypePartNumber("0275007529") })
        }
        assertTrue(services.restClient.appService.postSystemBui3xx(true, system).execute().isSuccessful)
    }

    /** Signs in; a display reports its system (display, drive unit, batteries) to the backend; the app syncs it. */
    private fun signedInWithSystem(vararg displays: String) {
        val events = AppRig.events()
        email = AppRig.signIn().email
        // The event recorder is created before signIn, so a ResetEvent sent during sign-in is not
        // missed.
        await("the login's device sync") { events.of<ResetEvent>().isNotEmpty() }
        // Its device selection and the rest of the login's sync end before the display reports.
        await("the login's background work") { AppRig.settled() }
        // Serials follow the index: for "KX-1001", "KX-1002" the first gets DU-2001 with BAT-1 and
        // the second DU-2002 with BAT-2.
        displays.forEachIndexed { i, display -> reportSystem(display, "DU-${2001 + i}", listOf("BAT-${i + 1}")) }
        services.settingsStore.performSync(SyncType.SYSTEM)
        await("the synced bikes, batteries and display") {
            // Counts must equal the number of displays, e.g. two displays need two bikes and two
            // batteries.
            db.allBikes.size == displays.size && db.allBatteries.size == displays.size && services.systemManager.selectedDevice != null
        }
    }

    /** Launches the app and taps the My eBike tab. */
    private fun openTab(): LaunchActivity {
        val launch = UiRig.launch().get()
        val tabs = launch.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)!!
        UiRig.tap(tabs.findViewById<View>(R.id.my_ebike_menu_item)!!)
        return launch
    }

    private fun texts(activity: Activity) = UiRig.texts(activity.window.decorView)

    /** Taps the row (nearest clickable parent) showing [text]. */
    private fun tapRow(activity: Activity, text: String) {
        UiRig.awaitText(activity, text)
        var view: View? = find(activity.window.decorView) { it is TextView && it.isShown && it.text.toString() == text }
        // The climb stops at the view root, which is not a View, so the cast yields null and the
        // assert fails when no clickable ancestor exists.
        while (view != null && !view.isClickable) view = view.parent as? View
        assertNotNull("no clickable row for $text", view)
        UiRig.tap(view!!)
    }

    private fun view(activity: Activity, id: Int): View = activity.findViewById<View>(id)!!

    private fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /** The dialog the screen shows last (support AlertDialog). */
    private fun dialog(): AlertDialog {
        // Runs the posted work first, so a dialog the tap queued is already shown when it is
        // looked up.
        ShadowLooper.idleMainLooper()
        val d = ShadowDialog.getLatestDialog()
        // Fails when the latest dialog is a framework dialog or is no longer showing.
        assertTrue("no dialog shown", d is AlertDialog && d.isShowing)
        return d as AlertDialog
    }

    private fun confirm(dialog: AlertDialog) = UiRig.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE))

    private fun dialogText(dialog: AlertDialog) = UiRig.texts(dialog.window!!.decorView)

    /** Signs in with one synced system and opens the bike's details from the My eBike tab. */
    private fun openBikeDetails(): EbikeDeviceDetailsActivity {
        signedInWithSystem("KX-1001")
        val launch = openTab()
        // The display's line name appearing on the tab shows that the synced data has reached the
        // screen.
        UiRig.awaitText(launch, "Kiox")
        UiRig.tap(view(launch, R.id.bike_item_container))
        return UiRig.follow(launch, EbikeDeviceDetailsActivity::class.java).get()
    }

    private fun openBatteryDetails(): BatteryDeviceDetailsActivity {
        val details = openBikeDetails()
        // BAT-1 is the battery reported with the single display, index 0.
        tapRow(details, "BAT-1")
        return UiRig.follow(details, BatteryDeviceDetailsActivity::class.java).get()
    }

    @Test
    fun theTabShowsTheSelectedDisplayAndTheBikeWhoseDetailsListItsDisplayAndBattery() {
        signedInWithSystem("KX-1001")
        val launch = openTab()
        UiRig.awaitText(launch, "Kiox")
        assertTrue(texts(launch).containsAll(listOf("Not connected", "My bikes")))
        // One reported system gives one bike row.
        assertEquals(1, (view(launch, R.id.my_ebike_bike_list) as ViewGroup).childCount)
        // A single display: no device selector.
        assertFalse(view(launch, R.id.my_ebike_device_selection_top_container).isShown)

        UiRig.tap(view(launch, R.id.bike_item_container))
        val details = UiRig.follow(launch, EbikeDeviceDetailsActivity::class.java).get()
        UiRig.awaitText(details, "BAT-1")
        assertTrue(texts(details).containsAll(listOf("Drive unit", "Kiox", "KX-1001", "Battery", "BAT-1")))
    }

    @Test
    fun aBatteryIsRemovedFromItsDetails() {
        val battery = openBatteryDetails()
        assertTrue(texts(battery).containsAll(listOf("BAT-1", "0275007529")))
        tapRow(battery, "Remove")
        val question = dialog()
        // The removal question names the battery's serial.
        assertTrue(dialogText(question).any { it.contains("BAT-1") })
        confirm(question)

        await("the closed battery screen") { battery.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(battery).resultCode)
        // Removal is checked on both sides: the server's record for the user and the local
        // database.
        assertTrue(AppRig.server.user(email).batteries().isEmpty())
        assertTrue(db.allBatteries.isEmpty())
    }

    @Test
    fun aBatteryRemovalCancelledSendsNothingAndOneTheBackendRefusesShowsAnErrorAndKeepsIt() {
        val battery = openBatteryDetails()
        val mark = AppRig.server.requests().size
        tapRow(battery, "Remove")
        UiRig.tap(dialog().getButton(DialogInterface.BUTTON_NEGATIVE))
        // Cancelling must not send any request whose text mentions battery.
        assertFalse(AppRig.requestsSince(mark).any { it.contains("battery") })
        assertFalse(battery.isFinishing)

        // Meanwhile the battery left the account elsewhere, so the backend no longer knows it.
        val gone = db.allBatteries.single()
        // Removes the pack straight through the REST client, so the server drops it while the
        // local database still holds it.
        assertTrue(services.restClient.appService.removeBatteryPack(true,
            com.bosch.ebike.app.common.rest.dto.AppBatteryPackRemovalDTO(gone.serialNumber, gone.partNumber)).execute().isSuccessful)
        tapRow(battery, "Remove")
        confirm(dialog())

        // The backend answers 404, which the app reports as a connection error.
        await("the error") { ShadowDialog.getLatestDialog().let { d -> d.isShowing && UiRig.texts(d.window!!.decorView).contains("Connection error") } }
        assertFalse(battery.isFinishing)
        // The local record survives the failed removal.
        assertEquals(listOf("BAT-1"), db.allBatteries.map { it.serialNumber })
    }

    @Test
    fun theBikeIsRemovedFromItsDriveUnitDetails() {
        val details = openBikeDetails()
        tapRow(details, "Drive unit")
        val driveUnit = UiRig.follow(details, DriveUnitDeviceDetailsActivity::class.java).get()
        UiRig.awaitText(driveUnit, "DU-2001")
        assertTrue(texts(driveUnit).containsAll(listOf("3.1.0", "0275007042")))
        tapRow(driveUnit, "Remove")
        confirm(dialog())

        await("the closed drive unit screen") { driveUnit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(driveUnit).resultCode)
        assertTrue(AppRig.server.user(email).driveUnits().isEmpty())
        assertTrue(db.allBikes.isEmpty())
        // The bike screen closes when its drive unit screen reports the removal.
        shadowOf(details).receiveResult(shadowOf(details).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(details.isFinishing)
    }

    @Test
    fun theDisplayDetailsShowItsIdentityAndAskBeforeRemoval() {
        signedInWithSystem("KX-1001")
        val launch = openTab()
        UiRig.awaitText(launch, "Kiox")
        // The selected device container opens the display's own details.
        UiRig.tap(view(launch, R.id.my_ebike_selected_device_container))
        val bui = UiRig.follow(launch, BuiDeviceDetailsActivity::class.java).get()
        UiRig.awaitText(bui, "KX-1001")
        assertTrue(texts(bui).containsAll(listOf("Kiox", "1270020", "KX-1001", "1.6.0")))
        tapRow(bui, "Remove")
        // The question joins "Remove" with the line name given in reportSystem.
        assertTrue(dialogText(dialog()).contains("Remove Kiox?"))
    }

    @Test
    fun withTwoDisplaysTheOtherIsPickedInTheDeviceSelection() {
        signedInWithSystem("KX-1001", "KX-1002")
        val launch = openTab()
        UiRig.awaitText(launch, "Kiox")
        // With two displays the selector appears; the test waits for it because it can show after
        // the display name does.
        await("the device selector") { view(launch, R.id.my_ebike_device_selection_top_container).isShown }
        UiRig.tap(view(launch, R.id.my_ebike_device_selection_container))
        val selection = UiRig.follow(launch, DeviceSelectionActivity::class.java).get()
        UiRig.awaitText(selection, "KX-1002")
        tapRow(selection, "KX-1002")

        assertTrue(selection.isFinishing)
        // The chosen display becomes the selected device, whose description equals its serial.
        await("the new selection") { services.systemManager.selectedDevice?.description == "KX-1002" }
    }
}
