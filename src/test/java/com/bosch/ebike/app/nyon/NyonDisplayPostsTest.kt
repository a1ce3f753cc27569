/*
 * Drives a simulated display through NyonRig against the app and AppRig's server. Each test signs
 * in with the display, connects it over the proxy link, sends requests with display.request and
 * waits for the app's answers through NyonRig.answers. The first test posts an activity chunk and
 * follows the ride to the backend upload, into the local database after an activity sync, and onto
 * the Activities tab. The second posts status, consumption tables and user events, reads the
 * settings and tables back from the app, and checks that the backend received the events.
 */
package com.bosch.ebike.app.nyon

import android.support.design.widget.BottomNavigationView
import android.view.View
import com.bosch.ebike.R
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.ui.UiRig
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the display posts to the app over the proxy link, and where it goes on from there. */
@RunWith(RobolectricTestRunner::class)
class NyonDisplayPostsTest {
    @Before
    fun setUp() = NyonRig.setUp()

    @After
    fun tearDown() = NyonRig.tearDown()

    @Test
    fun aRideTheDisplayPostsIsUploadedAndShowsInTheActivitiesTab() {
        val display = NyonRig.display()
        NyonRig.signedInWith(display)
        NyonRig.connect(display)
        // Epoch milliseconds used as the base for every time in the chunk. The DAY spans day to
        // day + 36,000,000 (ten hours) and the ride spans day + 1,000,000 to day + 3,600,000, so
        // the ride lies inside the day. last_sample is day + 4,000,000, just after the ride ends.
        val day = 1_700_000_000_000L
        // Size of the backend's request log before the post; awaitRequests only looks at requests
        // logged after this index, so the login's earlier requests cannot satisfy it.
        val from = AppRig.server.requests().size

        // answers returns one answer per request in sending order; single() both takes the only
        // answer and asserts that there is exactly one.
        val posted = NyonRig.answers(display.request("POST",
            "/ebikeconnect/api/activities/chunk?bui_serial=04070101&du_serial=DU-4711&bp_serial_list=BP-1&last_sample=${day + 4_000_000}",
            """{"root":{"activity_list":[{"type":"DAY","start_time":$day,"end_time":${day + 36_000_000},"status":0},{"type":"BIKE_RIDE","start_time":${day + 1_000_000},"end_time":${day + 3_600_000},
                "total_distance":24000,"calories":410,"status":0,"title":"Morning","bui_serial":"04070101"}]}}""")).single()
        assertEquals(200, posted.status)
        // The app's 200 to the display does not show the upload happened, so this waits for the
        // sync and the activities post to appear in the backend's log.
        AppRig.awaitRequests(from, listOf("GET app/sync", "POST app/activities"))
        // The next activity sync (as the periodic sync runs it) brings the day and its ride from the backend;
        // one asked for while the login's still runs is dropped, so it is asked for again.
        var asked = 0L
        // Each poll of await also idles the main looper for 5 ms, so the condition below runs many
        // times a second.
        NyonRig.await("the uploaded ride") {
            // Throttles the re-request to once a second; without it a new activity sync would
            // start on every poll. Because asked starts at 0, the first poll syncs at once.
            if (System.currentTimeMillis() - asked > 1000) {
                AppRig.services.activityCache.performSync(SyncType.ACTIVITIES)
                asked = System.currentTimeMillis()
            }
            // Done only when the database holds at least one ride and at least one trip.
            AppRig.services.databaseHelper.let { it.allRides.isNotEmpty() && it.allTrips.isNotEmpty() }
        }

        val launch = UiRig.launch().get()
        // The Activities tab is reached through the bottom navigation's menu item; the !! fail the
        // test if either view is missing.
        UiRig.tap(launch.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)!!.findViewById<View>(R.id.activities_menu_item)!!)
        // "Morning" is the title the chunk gave the ride, so seeing it shows the posted ride
        // reached the UI.
        NyonRig.awaitText(launch, "Morning")
    }

    @Test
    fun theDisplaysStatusConsumptionTablesAndUserEventsReachTheAppAndTheBackend() {
        val display = NyonRig.display()
        // The email is kept so the backend user's stored events can be looked up at the end.
        val email = NyonRig.signedInWith(display).email
        val db = AppRig.services.databaseHelper
        // Waits until the sign-in's system sync has produced exactly one bike; its encoded serial
        // is then needed for the drive_unit_serial in the status body.
        NyonRig.await("the display's bike") { db.allBikes.size == 1 }
        val bike = db.allBikes.single()
        NyonRig.connect(display)
        val from = AppRig.server.requests().size

        // Builds a /status/bui body in which only the display name and the battery level vary, so
        // the second post below differs from the first only in those two values.
        fun status(name: String, batteryLevel: Int) = """{"bui_settings":{"activity_data_size":"12","bui_name":"$name",
                "bui_serial":"04070101","free_memory":100,"map_cache_size":"3","operating_system":"4.2","total_memory":200},
                "navigation_range":{},"battery_level":$batteryLevel,"drive_unit_serial":"${bike.encodedSerialNumber}","track_history":{},
                "operation_mode":"onboard"}"""
        // Kept as a string so the same tables can be compared with what the app later returns from
        // GET.
        val tables = """{"drive_unit_consumption_list":[{"drive_unit_serial":"DU-4711","consumptions":[{"level":1,"values":[4.5,5.0]}]}]}"""
        // The three requests go out together. Only the first two answers are destructured; the
        // events post is checked at the backend instead.
        val (status, put) = NyonRig.answers(
            display.request("POST", "/status/bui", status(display.name, batteryLevel = 55)),
            display.request("PUT", "/drive_unit_consumption/list", tables),
            display.request("POST", "/user/events", """[{"payload":"{\"screen\":2}","timestamp":"1700000000000","type":"SCREEN_CHANGED"}]"""))
        assertEquals(listOf(200, 200), listOf(status.status, put.status))
        // The battery level reaches the bike's state; the display's settings are kept and sent back.
        NyonRig.await("the battery level") { db.getBikeExtra(bike.serialNumber)?.batteryLevel == 55 }
        val (all, consumption) = NyonRig.answers(display.request("GET", "/settings?filter=all"),
            display.request("GET", "/drive_unit_consumption/list"))
        // The bui_settings array from the filter=all answer, which may hold entries for more than
        // one display.
        val buis = JsonParser.parseString(all.body).asJsonObject["settings"].asJsonObject["bui_settings"].asJsonArray
        // The array is passed as the failure message, so a failed check shows what the app
        // actually returned.
        assertTrue(buis.toString(), buis.any { it.asJsonObject["bui_serial"].asString == "04070101" && it.asJsonObject["bui_name"].asString == display.name })
        // Gson compares parsed JSON trees structurally, so whitespace and formatting in the answer
        // body do not affect the check.
        assertEquals(JsonParser.parseString(tables).asJsonObject["drive_unit_consumption_list"], JsonParser.parseString(consumption.body))
        // Settings the display changes later, such as its name, replace the kept ones.
        NyonRig.answers(display.request("POST", "/status/bui", status("Trail Nyon", batteryLevel = 54)))
        // Waiting for 54 shows the second post was processed before the settings are read again.
        NyonRig.await("the next battery level") { db.getBikeExtra(bike.serialNumber)?.batteryLevel == 54 }
        val changed = JsonParser.parseString(NyonRig.answers(display.request("GET", "/settings?filter=all")).single().body)
        // single on bui_serial throws if the app appended a second entry for the same display
        // rather than replacing the first one.
        assertEquals("Trail Nyon", changed.asJsonObject["settings"].asJsonObject["bui_settings"].asJsonArray
            .single { it.asJsonObject["bui_serial"].asString == "04070101" }.asJsonObject["bui_name"].asString)
        // The events go on to the backend at once.
        AppRig.awaitRequests(from, listOf("POST app/user/events"))
        // single also asserts that exactly one event was stored for the user at the backend.
        assertEquals("SCREEN_CHANGED", AppRig.server.user(email).events().single()["type"].asString)
    }
}
