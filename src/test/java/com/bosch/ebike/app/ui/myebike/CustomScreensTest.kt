/*
 * Drives the custom ride screen editor under Robolectric. signedInWithNyon signs in and posts a
 * system with a display and a drive unit through the app's REST client. It then runs a system sync
 * and waits until one bike and a selected device exist. openRideScreens reaches the editor from
 * the My eBike tab, checks that the row's intent resolves to CustomScreensActivity and builds that
 * activity from the same intent. pickTile fills a tile through its selection dialog. The tests
 * check that a save reaches the drive unit record on the server and shows again on reopening, and
 * that a discarded edit sends no PUT.
 */
package com.bosch.ebike.app.ui.myebike

import android.app.Activity
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.model.AppRig.await
import com.bosch.ebike.app.common.rest.dto.SystemSetDTO
import com.bosch.ebike.app.common.system.CustomScreen
import com.bosch.ebike.app.ui.UiRig
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CustomScreensTest {
    /**
     * A getter, so AppRig.services is read at each use rather than once at construction, which
     * runs before setUp.
     */
    private val services get() = AppRig.services

    @Before
    fun setUp() {
        AppRig.setUp()
    }

    @After
    fun tearDown() = AppRig.tearDown()

    /** Signs in; a Nyon display reports its system (with a drive unit) to the backend; the app syncs it. */
    private fun signedInWithNyon(): String {
        val email = AppRig.signIn().email
        // Gson maps the JSON onto SystemSetDTO's fields; the tests do not compare any of these
        // values later.
        val system = Gson().fromJson("""{"bui":{"serial_number":"NY-4711","bui_name":"Nyon","device_name":"Nyon",
            "type_part_number":"1270020906","application_version":"1.8.0"},
            "drive_unit":{"serial_number":"DU-3001","type_part_number":"0275007042","max_speed_for_udam":25,"software_version":"3.1.0"}}""",
            SystemSetDTO::class.java)
        // Puts the system on the backend the way a reporting display would; performSync then
        // brings it into the app.
        assertTrue(services.restClient.appService.postSystemSet(true, system).execute().isSuccessful)
        services.settingsStore.performSync(SyncType.SYSTEM)
        // Exactly one bike and a selected device must both exist before the tab can show the
        // bike's row.
        await("the synced bike and display") {
            services.databaseHelper.allBikes.size == 1 && services.systemManager.selectedDevice != null
        }
        return email
    }

    /** My eBike tab → the bike's custom ride screens row → the editor, started with the app's own intent. */
    private fun openRideScreens(): CustomScreensActivity {
        val launch = UiRig.launch().get()
        UiRig.tap(launch.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)!!.findViewById<View>(R.id.my_ebike_menu_item)!!)
        val row = launch.getString(R.string.ebike_custom_ride_screen_instructions_title)
        UiRig.awaitText(launch, row)
        // Finds the visible label anywhere in the window, then climbs to its nearest clickable
        // ancestor, because the tap must land on the row container and not on the label.
        var view = find(launch.window.decorView) { it is TextView && it.isShown && it.text.toString() == row }
        while (view != null && !view.isClickable) view = view.parent as? View
        assertNotNull("no clickable row for $row", view)
        shadowOf(launch).clearNextStartedActivities()
        UiRig.tap(view!!)
        val intent = shadowOf(launch).nextStartedActivity
        assertNotNull("the row started nothing", intent)
        // Resolving through the package manager also accepts an activity alias: targetActivity is
        // set for aliases, and name is used otherwise.
        val info = launch.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(CustomScreensActivity::class.java.name, info.targetActivity ?: info.name)
        // Robolectric does not start the recorded intent by itself, so the editor is built from it
        // and setup() drives it to resumed; idling the main looper runs work it posted.
        return Robolectric.buildActivity(CustomScreensActivity::class.java, intent).setup().get()
            .also { ShadowLooper.idleMainLooper() }
    }

    private fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        // Depth-first and pre-order; returns the first match, or null when no view in the tree
        // matches.
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /** Taps the tile at [position] and picks the content titled [title] in the selection dialog. */
    private fun pickTile(editor: Activity, position: CustomScreen.Position, title: String) {
        UiRig.tap(editor.findViewById<View>(TileResources.getViewId(position))!!)
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Each entry is inflated with getView only to read its tile_title; first throws if no
        // entry carries the title.
        val index = (0 until list.adapter.count).first { i ->
            list.adapter.getView(i, null, list).findViewById<TextView>(R.id.tile_title)!!.text.toString() == title
        }
        // Goes through the list's item click listener, as a user's choice would.
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        ShadowLooper.idleMainLooper()
    }

    private fun texts(activity: Activity) = UiRig.texts(activity.window.decorView)

    @Test
    fun aNewRideScreenIsSavedToTheBikesDriveUnit() {
        val email = signedInWithNyon()
        val editor = openRideScreens()
        // Picks the graph layout before the TOP_LEFT_OR_GRAPH tile is filled.
        UiRig.tap(editor.findViewById<View>(R.id.layout_button_graph)!!)
        pickTile(editor, CustomScreen.Position.TOP_LEFT_OR_GRAPH, editor.getString(R.string.ebike_cadence_current))
        assertTrue(texts(editor).contains(editor.getString(R.string.ebike_cadence_current)))

        // clickMenuItem returns true only if the activity handled the save item.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.save_screen_menu_item))
        await("the saved screen on the backend") {
            // The drive unit record is read as text and checked only for both words; single()
            // fails if the account holds other than one drive unit.
            AppRig.server.user(email)!!.driveUnits().single().get("favorite_screens")?.toString()
                ?.let { it.contains("graph") && it.contains("cadence") } == true
        }
        // Saved to the cloud; the display is not connected, so it gets the screen when it next connects.
        UiRig.awaitText(editor, editor.getString(R.string.ebike_custom_ride_saved_no_connection_description))
        assertFalse(editor.findViewById<View>(R.id.custom_screens_failed_save_description_text)!!.isShown)

        // Opened again, the editor shows the saved screen.
        val again = openRideScreens()
        assertTrue(again.findViewById<android.widget.RadioButton>(R.id.layout_button_graph)!!.isChecked)
        assertTrue(texts(again).contains(again.getString(R.string.ebike_cadence_current)))
    }

    @Test
    fun leavingWithUnsavedChangesAsksFirstAndDiscardingSendsNothing() {
        signedInWithNyon()
        val editor = openRideScreens()
        UiRig.tap(editor.findViewById<View>(R.id.layout_button_graph)!!)
        pickTile(editor, CustomScreen.Position.TOP_LEFT_OR_GRAPH, editor.getString(R.string.ebike_cadence_current))
        // Counts the requests so far, so requestsSince(mark) sees only what happens after the
        // edits.
        val mark = AppRig.server.requests().size

        editor.onBackPressed()
        ShadowLooper.idleMainLooper()
        // This question is a framework AlertDialog, unlike the support AlertDialog of the tile
        // picker.
        val question = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(question.isShowing)
        // Back alone must not close the editor while changes are unsaved.
        assertFalse(editor.isFinishing)
        // The negative button is the discard choice.
        UiRig.tap(question.getButton(android.content.DialogInterface.BUTTON_NEGATIVE))

        assertTrue(editor.isFinishing)
        // A PUT to a drive_units URL would carry the screen; none may appear after the mark.
        assertFalse(AppRig.requestsSince(mark).any { it.contains("drive_units") && it.startsWith("PUT") })
    }
}
