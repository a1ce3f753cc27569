/*
 * Robolectric tests of what the app pushes to a connected Nyon display. NyonRig sets up the app
 * and signs in with an attached display stub, and the tests read the requests the display received
 * over the app's link. The first test checks that three triggers each reach the display: a changed
 * setting and a saved bike each cause a /settings request, and a new destination causes a /sync.
 * The second test silences the display and checks that an answer arriving after the app's timeout
 * is not credited to the following setting. Each save passes a fresh token, and the
 * ObjectFlagsEvent holding that exact token reports the result in isSecond.
 */
package com.bosch.ebike.app.nyon

import android.os.Looper
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.rest.dto.ScreenProfileList
import com.bosch.ebike.app.common.system.Bike
import com.bosch.ebike.app.common.system.CustomScreen
import com.bosch.ebike.app.common.system.event.ObjectFlagsEvent
import com.bosch.ebike.app.common.user.User
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NyonPushTest {
    @Before
    fun setUp() = NyonRig.setUp()

    @After
    fun tearDown() = NyonRig.tearDown()

    @Test
    fun aChangedSettingTheBikesSyncAndANewDestinationReachTheConnectedDisplay() {
        val services = AppRig.services
        val display = NyonRig.display().attach()
        // The bike's two assistance curves, set elsewhere (another phone).
        val curves = (1..2).joinToString(",", "[", "]") { level ->
            (0..4).joinToString(",", "[", "]") { """{"x":${it * 6},"y":${level * 50 + it * 10}}""" }
        }
        // The block registers drive unit DU-4711 with those curves on the backend.
        val email = NyonRig.signedInWith(display) {
            assertTrue(services.restClient.appService.syncDriveUnits(true, Gson().fromJson(
                """{"items":[{"serial_number":"DU-4711","part_number":"0275007042","custom_assistance_levels":$curves}]}""",
                ScreenProfileList::class.java)).execute().isSuccessful)
        }.email
        NyonRig.connect(display)
        NyonRig.await("the connected display") { services.systemManager.isConnected }
        // Filters the display's received requests by path; settings parses each /settings body and
        // takes its settings object.
        fun sent(path: String) = display.received.filter { it.path == path }
        fun settings() = sent("/settings").map { JsonParser.parseString(it.body).asJsonObject["settings"].asJsonObject }

        // A setting switched on the settings screen: the app syncs its settings and sends them on.
        services.userManager.handleAuthError(User.UserBuilder(services.userManager.currentUser).setAnalyticsAllowed(true).build())
        // The switched setting arrives as the number 1.
        NyonRig.await("the changed setting on the display") { settings().any { it["user_settings"].asJsonObject["analytics_allowed"].asInt == 1 } }

        // A ride screen saved in the editor: the bike sync copies the bike's screens and curves
        // into its settings, and sends them on.
        val events = AppRig.events()
        // A fresh object, so the identity check (===) picks out only this save's ObjectFlagsEvent.
        val token = Any()
        val edited = Bike.Builder(services.databaseHelper.allBikes.single()).withActiveRideScreenLayout(CustomScreen.Layout.GRAPH)
            .withFavoriteScreenBikeTimestamp("1700000000000").build()
        services.settingsStore.addDevice(token, edited)
        NyonRig.await("the saved screens on the display") { events.of<ObjectFlagsEvent>().any { it.value === token && it.isSecond } }
        // Takes the most recent /settings request, the one sent after the bike was saved.
        val copied = settings().last()["bike_settings"].asJsonArray.single().asJsonObject
        assertEquals("1700000000000", copied["modified_at"].asJsonObject["favorite_screen_bike_ts"].asString)
        // Point 1 of curve 1 is x 0, y 1 × 50 + 0 = 50. Point 5 of curve 2 is x 24, y 2 × 50 + 4 ×
        // 10 = 140.
        assertEquals("0,50", copied["custom_assistance_levels"].asJsonArray[0].asJsonObject["point1"].asString)
        assertEquals("24,140", copied["custom_assistance_levels"].asJsonArray[1].asJsonObject["point5"].asString)
        assertEquals(edited.toRestBike().favoriteScreens.size, copied["favorite_screens"].asJsonArray.size())

        // A new destination makes the display sync again.
        val syncs = sent("/sync").size
        AppRig.server.addDestination(email, "Home", 48.137, 11.575)
        services.activityCache.performSync(SyncType.LOCATIONS)
        NyonRig.await("the display's resync") { sent("/sync").size > syncs }
    }

    @Test
    fun anAnswerThatComesAfterTheTimeoutDoesNotCountForTheNextSetting() {
        val services = AppRig.services
        val display = NyonRig.display().attach()
        NyonRig.signedInWith(display) {
            assertTrue(services.restClient.appService.syncDriveUnits(true, Gson().fromJson(
                """{"items":[{"serial_number":"DU-4711","part_number":"0275007042"}]}""", ScreenProfileList::class.java)).execute().isSuccessful)
        }
        NyonRig.connect(display)
        // Also waits for AppRig.settled, so earlier background work sends nothing that the counts
        // below would take for a setting.
        NyonRig.await("the connected display, background work done") { services.systemManager.isConnected && AppRig.settled() }
        val events = AppRig.events()
        fun results(token: Any) = events.of<ObjectFlagsEvent>().filter { it.value === token }.map { it.isSecond }
        fun save(token: Any) = services.settingsStore.addDevice(token, services.databaseHelper.allBikes.single())
        // Waits only until the display has received something new; it does not wait for a result.
        fun saveUnanswered(token: Any) {
            val sent = display.received.size
            save(token)
            NyonRig.await("the setting on the display") { display.received.size > sent }
        }
        val answered = Any()
        save(answered)
        NyonRig.await("the answered setting") { results(answered).isNotEmpty() }

        // The display goes quiet; its answer to the next setting comes after the app gave up on it
        // and sent the one after.
        display.handshakeAnswer = null
        val unanswered = Any()
        saveUnanswered(unanswered)
        // Advances the main looper 20 s, past the app's wait, so the unanswered setting is given
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        NyonRig.await("the timed-out setting") { results(unanswered).isNotEmpty() }
        // Taken before the next save. Calling it writes one 200 answer on the link as it is then,
        // while the app is waiting on the following setting.
        val lateAnswer = display.lateAnswer()
        val following = Any()
        saveUnanswered(following)
        lateAnswer()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        NyonRig.await("the following setting's result") { results(following).isNotEmpty() }
        // The answered setting succeeded once. The unanswered one and the following one both
        // failed, so the late answer was not counted for the following setting.
        assertEquals(listOf(true), results(answered))
        assertEquals(false, results(unanswered).first())
        assertEquals(false, results(following).first())
    }
}
