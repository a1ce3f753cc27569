/*
 * Drives the Activities tab end to end under Robolectric. Each test signs in through AppRig and
 * has a display upload trips and rides to AppRig.server through the app's REST client. It waits
 * for the app's own sync to store them, then opens the tab from the launcher and acts on it with
 * taps, synthetic touch gestures, menu items and dialog buttons. Checks read the visible texts of
 * windows and dialogs, and the requests and records on AppRig.server. The helpers need this order:
 * sign in, upload, sync, open the tab, then open a row's details before using the details menu.
 */
package com.bosch.ebike.app.ui.activities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.BottomNavigationView
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.bosch.ebike.R
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.model.event.TripData
import com.bosch.ebike.app.common.rest.dto.RideIdRequest
import com.bosch.ebike.app.ui.LaunchActivity
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.app.ui.settings.textView
import com.bosch.ebike.app.ui.settings.general.help.HelpActivity
import com.google.gson.JsonParser
import com.skobbler.ngx.map.SKMapSurfaceView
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ActivitiesTabTest {
    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    /**
     * Base time for every uploaded trip and ride in this class; the other times are offsets from
     * it, so the day trip spans day to day + 36_000_000.
     */
    private val day = 1_700_000_000_000L

    /** A display's upload of one day trip holding one ride "Morning", with the details the pages show. */
    private fun uploadMorningRide(title: String = "Morning", start: Long = day + 1_000_000) {
        // One DAY trip with one BIKE_RIDE inside it. driving_time 3300 shows as "0:55" (3300 / 60
        // = 55). The calories, the two consumption percentages and the sample arrays feed the
        // summary, power and graph pages the tests check.
        upload("""{"type":"DAY","start_time":$day,"end_time":${day + 36_000_000}},
            {"type":"BIKE_RIDE","start_time":$start,"end_time":${start + 3_600_000},"driving_time":3300,
             "total_distance":24000,"title":"$title","calories":410.0,"max_speed":38.5,"avg_speed":26.2,
             "elevation_gain":120.0,"elevation_loss":118.0,"coordinates":[[[48.13,11.57],[48.14,11.58],[48.15,11.60]]],
             "portal_altitudes":[[500,520,540,530]],"speed":[[10,20,25,22]],"cadence":[[60,70,75,80]],
             "total_driver_consumption_percentage":30.0,"total_battery_consumption_percentage":70.0,
             "significant_assistance_level_percentages":[{"level":1,"value":40.0},{"level":3,"value":45.0}]}""")
    }

    private fun upload(activities: String) {
        // Wraps the given objects in the root.activity_list body of a display upload; [activities]
        // must be comma-separated JSON objects so that the result parses as one array.
        val body = JsonParser.parseString("""{"root":{"activity_list":[$activities]}}""").asJsonObject
        // Posts as a display would, bypassing the app's UI; the fixed string arguments are never
        // read back by these tests.
        val sent = AppRig.services.restClient.appService.postActivities(true, "BUI-1", "DU-1", "1", body).execute()
        assertTrue("upload refused: ${sent.code()}", sent.isSuccessful)
    }

    /** Signs in and waits until the login's activity sync is done (a refresh asked for meanwhile is dropped). */
    private fun signIn(): com.bosch.ebike.app.common.user.User {
        // The event recorder is taken before signing in, so a TripData published by the login's
        // sync falls within what it records.
        val events = AppRig.events()
        val user = AppRig.signIn()
        AppRig.await("the login's activity sync") { events.of<TripData>().isNotEmpty() }
        return user
    }

    /** The app's own activity sync (as after the login), waited for until the database holds [rides]. */
    private fun syncActivities(rides: Int) {
        val events = AppRig.events()
        // Time of the last refreshAll call; starting at 0 makes the first check ask at once.
        var asked = 0L
        AppRig.await("the activity sync") {
            // Done only once a sync has published TripData and the database holds exactly [rides]
            // rides; any other count keeps waiting until AppRig.await gives up.
            val done = events.of<TripData>().isNotEmpty() && AppRig.services.databaseHelper.allRides.size == rides
            // A refresh asked for while another sync runs is dropped: ask again each second until one runs.
            if (!done && System.currentTimeMillis() - asked > 1000) {
                AppRig.services.activityCache.refreshAll()
                asked = System.currentTimeMillis()
            }
            done
        }
    }

    /** Runs the main looper with the clock moving on, for delayed tasks (spinners, taps, animations). */
    private fun idle(ms: Long = 1_000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The morning ride uploaded and synced, then the tab opened showing it. */
    private fun openTabWithMorningRide(): LaunchActivity {
        uploadMorningRide()
        syncActivities(1)
        return openTab().also { UiRig.awaitText(it, "Morning") }
    }

    /**
     * Launches through UiRig and taps the Activities item of the bottom navigation; it does not
     * wait for the list's content, so callers await a text afterwards.
     */
    private fun openTab(): LaunchActivity {
        val launch = UiRig.launch().get()
        val tabs = launch.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)!!
        UiRig.tap(tabs.findViewById<View>(R.id.activities_menu_item)!!)
        return launch
    }

    private fun texts(activity: Activity) = UiRig.texts(activity.window.decorView)

    /** The list row (trip or ride) showing [text]. */
    private fun row(activity: Activity, text: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.trip_cards_list)!!
        // Lets the RecyclerView lay out its rows before they are read; only attached children are
        // searched.
        idle(100)
        // Takes the first child with a text containing [text] as a substring, so "1 ride" would
        // also match a row reading "11 rides".
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { child -> UiRig.texts(child).any { it.contains(text) } }
            ?: throw AssertionError("no row \"$text\" in ${UiRig.texts(list)}")
    }

    private fun openDetails(launch: Activity, text: String): ActivityDetailsContainer {
        val row = row(launch, text)
        // Drops the starts recorded so far, so that follow below reads the start caused by the row
        // tap and not an earlier one.
        shadowOf(AppRig.context as android.app.Application).clearNextStartedActivities()
        UiRig.tap(row)
        // idle() advances the clock by a second so the details screen's delayed tasks run before
        // the test reads it.
        return UiRig.follow(launch, ActivityDetailsContainer::class.java).get().also { idle() }
    }

    /** Taps a menu item of the details screen's action bar. */
    private fun menu(details: Activity, id: Int) {
        // The item ids form the failure message, so a missing id shows which ids the bar does
        // hold.
        assertTrue(menuItems(details).toString(), menuItems(details).contains(id))
        // performIdentifierAction returns false when no item handles [id], which fails the test.
        assertTrue(actionBar(details).menu.performIdentifierAction(id, 0))
        idle(100)
    }

    /** The action bar (a toolbar in the window) holding the screen's options menu. */
    private fun actionBar(details: Activity): Toolbar =
        finds(details.window.decorView, Toolbar::class.java).first { it.isShown && it.menu.size() > 0 }

    private fun menuItems(details: Activity): List<Int> =
        actionBar(details).menu.let { m -> (0 until m.size()).map { m.getItem(it).itemId } }

    /**
     * Cast to the support AlertDialog used by the rename, delete and load-error dialogs; ok()
     * casts to the platform class instead, and a wrong cast throws ClassCastException.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps OK on the latest dialog, a platform one (the app's message dialogs). */
    private fun ok() = UiRig.tap((ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))

    /**
     * The dialog's window must exist, so only a created dialog can be read.
     */
    private fun dialogTexts(dialog: Dialog) = UiRig.texts(dialog.window!!.decorView)

    @Test
    fun theTabListsSyncedTripsWithTheirRides() {
        // The ride must be in the database before the tab opens: sign in, upload, then sync.
        signIn()
        uploadMorningRide()
        syncActivities(1)

        val launch = openTab()

        UiRig.awaitText(launch, "Morning")
        // The trip row shows its ride count and the ride row its driving time, 3300 s as "0:55 h".
        assertTrue(texts(launch).toString(), texts(launch).containsAll(listOf("1 ride", "Morning", "0:55 h")))
        assertFalse(texts(launch).contains("No activities yet."))
    }

    @Test
    fun pullingTheListDownFetchesNewRidesOnlineAndNothingOffline() {
        signIn()
        val launch = openTab()
        UiRig.awaitText(launch, "No activities yet.")
        // Uploaded after the tab shows its empty state, so only a refresh can bring "Evening loop"
        // in.
        uploadMorningRide("Evening loop")
        val refresh = launch.findViewById<View>(R.id.swipe_to_refresh)!! as SwipeRefreshLayout

        offline {
            // Marks the request count so that requestsSince checks only the requests made by this
            // pull.
            val from = AppRig.server.requests().size
            pull(refresh)
            // Offline, the pull must end the refresh at once and send no ride-headers request.
            assertFalse("the spinner keeps turning offline", refresh.isRefreshing)
            assertFalse(AppRig.requestsSince(from).any { it.startsWith("GET app/activities/ride/headers/modified/") })
        }

        // Back online, the same gesture fetches the new ride; the spinner stops only after that.
        pull(refresh)
        UiRig.awaitText(launch, "Evening loop")
        assertFalse(texts(launch).contains("No activities yet."))
        AppRig.await("the spinner stopped") { !refresh.isRefreshing }
    }

    /** Runs [block] with the phone's network down (the backend stand-in on loopback still answers). */
    private fun offline(block: () -> Unit) {
        val connectivity = AppRig.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Keeps the current network info so finally can put it back, and a failing block does not
        // leave the rest of the test offline.
        val network = connectivity.activeNetworkInfo
        // A null active network info is what the app reads as the phone being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        try {
            block()
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network)
        }
    }

    /** A finger dragging the list down until the spinner shows; when it has settled the app is told to refresh. */
    private fun pull(view: View) {
        // Ends leftover animations first so the spinner starts from rest.
        endAnimations(view)
        // All events share down time t. Each move is 10 ms later and 40 px lower, so the finger
        // goes from y 10 to y 410 in ten steps and lifts at t + 150.
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (step in 1..10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x, 10f + step * 40, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, 410f, 0))
        assertTrue("the pull did not start a refresh", (view as SwipeRefreshLayout).isRefreshing)
        // Ending the spinner's animation here is what passes the pull on to the app's refresh
        // listener.
        endAnimations(view)
        idle(100)
    }

    /**
     * Robolectric draws no frames, so a view animation never reaches its end; the spinner's (whose
     * end hands a pull on to the app's refresh listener) is ended here as drawing would.
     */
    private fun endAnimations(root: View) {
        // onAnimationEnd is not public on View, so reflection opens it; it is then invoked on
        // every view under [root] that still holds an animation.
        val end = View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }
        finds(root, View::class.java).filter { it.animation != null }.forEach { end.invoke(it) }
    }

    @Test
    fun aTappedRideOpensItsMapSummaryGraphsAndPowerPages() {
        signIn()
        val launch = openTabWithMorningRide()

        val details = openDetails(launch, "Morning")

        // Waits for the uploaded calories (410.0) before reading the pages.
        UiRig.awaitText(details, "410 kcal")
        val shown = texts(details)
        // The pager holds four pages.
        assertEquals(4, details.findViewById<ViewPager>(R.id.activity_details_pager)!!.adapter!!.count)
        assertTrue(shown.toString(), shown.containsAll(listOf("Morning", "0:55", "410 kcal")))
        // graphs page: altitude first; the speed button switches the chart
        val graphs = details.findViewById<View>(R.id.activity_details_graphs_chart_layout)!!
        assertTrue(graphs.isShown)
        // The speed button swaps the chart, so a text starting with "Speed" must appear.
        UiRig.tap(details.findViewById(R.id.activity_details_graphs_speed_button)!!)
        assertTrue(texts(details).toString(), texts(details).any { it.startsWith("Speed") })
        // power page: engine 70 % against rider 30 %, and the assistance mode share
        assertTrue(shown.toString(), shown.containsAll(listOf("70", "30")))
        assertTrue(details.findViewById<View>(R.id.power_assistance_layout)!!.isShown)
    }

    @Test
    fun aRideSearchedByItsTitleFromTheMenuIsListedAndOpened() {
        signIn()
        val launch = openTabWithMorningRide()
        // Lets the action bar's menu be built before menu() reads it.
        idle(100)
        menu(launch, R.id.search_activity_list_menu_item)
        val search = UiRig.follow(launch, RideSearchListActivity::class.java).get()
        val field = search.findViewById<EditText>(R.id.search_for_activities)!!

        // "ride" matches no title, so the empty-search text shows; "mor" then matches "Morning".
        field.setText("ride")
        UiRig.awaitText(search, search.getString(R.string.activities_empty_search_results_text))
        field.setText("mor")
        UiRig.awaitText(search, "Morning")
        // The text view has no click listener of its own: walk up its parents to the first that
        // has one and tap that.
        UiRig.tap(generateSequence(textView(search, "Morning") as View) { it.parent as? View }.first { it.hasOnClickListeners() })

        val details = UiRig.follow(search, ActivityDetailsContainer::class.java).get().also { idle() }
        UiRig.awaitText(details, "410 kcal")
    }

    @Test
    fun renamingARideAndATripReachesTheBackend() {
        val user = signIn()
        val launch = openTabWithMorningRide()

        val ride = openDetails(launch, "Morning")
        menu(ride, R.id.rename_activity_menu_item)
        val dialog = latestDialog()
        val field = dialog.findViewById<EditText>(R.id.activity_details_rename_trip_text)!!
        assertEquals("Morning", field.text.toString())
        // an empty name is refused: Save is disabled and the error shown
        field.setText("")
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        assertTrue(dialog.findViewById<View>(R.id.empty_text_error)!!.isShown)
        // Leading and trailing spaces are added; the server check below expects "Lake tour", so
        // the name is trimmed before it is saved.
        field.setText("  Lake tour ")
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        UiRig.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE))

        // single() also fails if the rename left more than one ride on the server.
        AppRig.await("the renamed ride") { AppRig.server.user(user.email).rides().single()["title"]?.asString == "Lake tour" }
        UiRig.awaitText(ride, "Lake tour")
        // Finishing the ride screen returns to the list, where the trip row is opened next.
        ride.finish()

        // The trip row is found by its ride count, "1 ride".
        val trip = openDetails(launch, "1 ride")
        menu(trip, R.id.rename_activity_menu_item)
        // A trip can be renamed but its menu has no delete item.
        assertFalse(menuItems(trip).contains(R.id.delete_activity_menu_item))
        val tripDialog = latestDialog()
        tripDialog.findViewById<EditText>(R.id.activity_details_rename_trip_text)!!.setText("Alps day")
        UiRig.tap(tripDialog.getButton(DialogInterface.BUTTON_POSITIVE))
        AppRig.await("the renamed trip") { AppRig.server.user(user.email).trips().single()["title"]?.asString == "Alps day" }
    }

    @Test
    fun aDeletedRideLeavesTheBackendAndTheList() {
        val user = signIn()
        val launch = openTabWithMorningRide()

        val ride = openDetails(launch, "Morning")
        menu(ride, R.id.delete_activity_menu_item)
        val confirm = latestDialog()
        assertTrue(dialogTexts(confirm).contains("Do you really want to delete this activity?"))
        UiRig.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE))
        // Confirming deletes the ride on AppRig.server and closes the details screen; the server
        // is checked only after the close.
        AppRig.await("the closed details") { ride.isFinishing }
        assertTrue(AppRig.server.user(user.email).rides().isEmpty())
        AppRig.await("the ride gone from the list") { texts(launch).none { it == "Morning" } }
        // The trip stays in the list with its count down to "0 rides".
        assertTrue(texts(launch).contains("0 rides"))
    }

    @Test
    fun aRideTheBackendNoLongerHoldsShowsALoadErrorThatClosesTheScreen() {
        val user = signIn()
        val launch = openTabWithMorningRide()
        // deleted elsewhere (another phone) after this phone's last sync
        val rideId = AppRig.services.databaseHelper.allRides.single().id
        // Deleted through the REST client directly, so the app's database still lists the ride and
        // the row can be opened.
        val deleted = AppRig.services.restClient.appService.deleteRide(true, RideIdRequest(rideId.toString())).execute()
        assertTrue(deleted.isSuccessful)

        val details = openDetails(launch, "Morning")

        // The error dialog shows only after the details screen tries to load the ride.
        AppRig.await("the load error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val error = latestDialog()
        assertTrue(dialogTexts(error).toString(), dialogTexts(error).contains("Activity not loaded"))
        // OK on the error dialog closes the details screen.
        UiRig.tap(error.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(details.isFinishing)
        assertTrue(AppRig.server.user(user.email).rides().isEmpty())
    }

    @Test
    fun aFailedRefreshIsShownAndClearedByTheNextOne() {
        signIn()
        val launch = openTab()
        UiRig.awaitText(launch, "No activities yet.")
        val refresh = launch.findViewById<View>(R.id.swipe_to_refresh)!!

        // Stopping AppRig.server makes the pull fail; start() sits in finally so the later steps
        // reach the server again.
        AppRig.server.stop()
        try {
            pull(refresh)
            UiRig.awaitText(launch, "The activities could not be refreshed.")
        } finally {
            AppRig.server.start()
        }
        // The next pull, with the server back and a ride uploaded, must show the ride and clear
        // the error text.
        uploadMorningRide()
        pull(refresh)
        UiRig.awaitText(launch, "Morning")
        assertFalse(texts(launch).contains("The activities could not be refreshed."))
    }

    @Test
    fun tappingTheRideMapOpensTheFullScreenMap() {
        signIn()
        val launch = openTabWithMorningRide()
        val details = openDetails(launch, "Morning")
        UiRig.awaitText(details, "410 kcal")

        // swiping to the summary and back wakes the map of the first page
        val pager = details.findViewById<ViewPager>(R.id.activity_details_pager)!!
        pager.setCurrentItem(1, false)
        pager.setCurrentItem(0, false)
        idle()
        val map = details.findViewById<View>(R.id.map_fragment_map_container)!!
        assertTrue(map.isShown)
        // single() requires exactly one map surface under the container.
        val surface = finds(map, SKMapSurfaceView::class.java).single()
        // Drops earlier recorded starts so follow reads the one caused by the map tap.
        shadowOf(AppRig.context as android.app.Application).clearNextStartedActivities()
        val t = SystemClock.uptimeMillis()
        // A tap: down and up at the same point, 50 ms apart.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20f, 20f, 0))
        // Runs a second of clock so a delayed tap handler can start the full-screen map.
        idle()

        val full = UiRig.follow(details, FullScreenMapActivity::class.java).get()
        assertNotNull(full.findViewById<View>(R.id.fullscreen_map_container))
    }

    @Test
    fun renamingOrDeletingARideDeletedElsewhereFailsWithAMessage() {
        val user = signIn()
        val launch = openTabWithMorningRide()
        val ride = openDetails(launch, "Morning")
        UiRig.awaitText(ride, "410 kcal")
        // saving the name unchanged asks nothing of the backend
        var from = AppRig.server.requests().size
        menu(ride, R.id.rename_activity_menu_item)
        // OK with the name left unchanged.
        UiRig.tap(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        idle()
        assertTrue(AppRig.requestsSince(from).none { it.startsWith("PUT app/activities") })
        // another phone deletes the ride
        val rideId = AppRig.services.databaseHelper.allRides.single().id
        assertTrue(AppRig.services.restClient.appService.deleteRide(true, RideIdRequest(rideId.toString())).execute().isSuccessful)

        menu(ride, R.id.rename_activity_menu_item)
        latestDialog().findViewById<EditText>(R.id.activity_details_rename_trip_text)!!.setText("Lake tour")
        UiRig.tap(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        // The rename fails on the server and shows a platform dialog, which ok() dismisses.
        AppRig.await("the rename error") { dialogTexts(ShadowDialog.getLatestDialog()).contains("Connection error") }
        ok()

        from = AppRig.server.requests().size
        // Delete still sends DELETE and closes the details; its failure then shows as a dialog
        // over the list.
        menu(ride, R.id.delete_activity_menu_item)
        UiRig.tap(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE))
        AppRig.await("the closed details") { ride.isFinishing }
        assertTrue(AppRig.requestsSince(from).contains("DELETE app/activities/ride"))
        AppRig.await("the delete error on the list") { dialogTexts(ShadowDialog.getLatestDialog()).contains("Activity not deleted") }
        assertTrue(AppRig.server.user(user.email).rides().isEmpty())
    }

    @Test
    fun aRideInProgressWithoutSamplesShowsItsNoticesInsteadOfMapAndCharts() {
        signIn()
        // status 1 and no coordinates or samples: the row reads "Ride in progress" and the pages
        // show their no-data notices.
        upload("""{"type":"DAY","start_time":$day,"end_time":${day + 36_000_000}},
            {"type":"BIKE_RIDE","start_time":$day,"end_time":${day + 600_000},"driving_time":600,
            "total_distance":3000,"title":"Commute","status":1}""")
        syncActivities(1)
        val launch = openTab()
        UiRig.awaitText(launch, "Commute")
        assertTrue(texts(launch).contains("Ride in progress"))

        val ride = openDetails(launch, "Commute")

        UiRig.awaitText(ride, "No route is available for this activity.")
        val shown = texts(ride)
        assertTrue(shown.toString(), shown.containsAll(listOf(
            "This activity is not complete yet. Connect the eBike it was recorded with.",
            "No graph data for this activity.", "No data")))
        // The chart and power layouts are hidden, not shown empty.
        assertFalse(ride.findViewById<View>(R.id.activity_details_graphs_chart_layout)!!.isShown)
        assertFalse(ride.findViewById<View>(R.id.power_assistance_layout)!!.isShown)
    }

    @Test
    fun anEmptyListOffersHelp() {
        signIn()
        val launch = openTab()
        UiRig.awaitText(launch, "No activities yet.")
        // Drops earlier recorded starts so the check below sees the start caused by the learn-more
        // button.
        shadowOf(AppRig.context as android.app.Application).clearNextStartedActivities()

        UiRig.tap(launch.findViewById(R.id.empty_activity_list_learn_more_button)!!)

        // Read from the launch activity, which must have started HelpActivity.
        assertEquals(HelpActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
    }

    /**
     * Depth-first, root before its children, so results come in view-tree order; type.cast keeps
     * the list typed as [T].
     */
    private fun <T : View> finds(root: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(root) }?.cast(root)) +
            if (root is android.view.ViewGroup) (0 until root.childCount).flatMap { finds(root.getChildAt(it), type) } else emptyList()
}
