/*
 * Drives the Feed tab through the launcher. Each test prepares AppRig.server with news or uploads,
 * signs in, launches and waits for a card text. It then taps a card's button, swipes a card away
 * or answers a dialog. Checks read the visible texts after running the main looper for 100 ms, so
 * lists have laid out what their adapters hold. They also check requests, stored profile values or
 * published events. The tall screen set by @Config keeps every card attached to the list, which
 * card() and the text reads need because they see only attached children.
 */
package com.bosch.ebike.app.ui.feed

import android.app.Activity
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.bosch.ebike.R
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.ui.LaunchActivity
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.app.ui.activities.RideSearchListActivity
import android.support.v7.widget.Toolbar
import com.bosch.ebike.app.common.card.action.CardActionHolder
import com.bosch.ebike.app.common.card.FeedCard
import com.bosch.ebike.app.ui.registration.DeviceTypeSelectActivity
import com.bosch.ebike.app.ui.settings.general.WallOfTextActivity
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The Feed tab, the first tab after the launcher; a tall screen shows every card without scrolling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class FeedTabTest {
    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    /** Runs the main looper past the next frames, so lists lay out what their adapters hold. */
    private fun frames() = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

    /**
     * Each read runs frames() first, so a wait loop keeps driving the main looper while it polls.
     */
    private fun shown(activity: Activity): List<String> {
        frames()
        return UiRig.texts(activity.window.decorView)
    }

    private fun awaitShown(activity: Activity, text: String) =
        AppRig.await("\"$text\" on ${activity.javaClass.simpleName}") { shown(activity).any { it.contains(text) } }

    private fun awaitGone(activity: Activity, text: String) =
        AppRig.await("\"$text\" gone") { shown(activity).none { it.contains(text) } }

    private fun cards(activity: Activity): RecyclerView = activity.findViewById(R.id.cards_list)!!

    /** The card view of the feed showing [title]. */
    private fun card(activity: Activity, title: String): View {
        val list = cards(activity)
        // Matches a whole text, not a substring; single() fails when no card, or more than one,
        // shows [title].
        return (0 until list.childCount).map { list.getChildAt(it) }.single { UiRig.texts(it).contains(title) }
    }

    /**
     * Each card is expected to hold its own card_button.
     */
    private fun tapCardButton(activity: Activity, title: String) =
        UiRig.tap(card(activity, title).findViewById(R.id.card_button)!!)

    /** Signs in, launches the app and waits for the feed to show [title]. */
    private fun launchFeedShowing(title: String): LaunchActivity {
        // Only launches; the callers sign in first.
        val launch = UiRig.launch().get()
        awaitShown(launch, title)
        return launch
    }

    @Test
    fun theFeedShowsTheRiderStatisticsAndTheNews() {
        AppRig.server.addNews("Spring tour", "Ride into spring", "<p>All about it</p>", "en", "img-1")
        AppRig.signIn()
        // A ride of 24 km this month, uploaded by a display; the periodic sync fetches the statistics.
        val start = System.currentTimeMillis() / 1000 - 3600
        val upload = JsonParser.parseString("""{"root":{"activity_list":[{"type":"BIKE_RIDE",
            "start_time":$start,"end_time":${start + 3000},"driving_time":3000,"total_distance":24000,
            "calories":400.0}]}}""").asJsonObject
        assertTrue(AppRig.services.restClient.appService.postActivities(true, "BUI-1", "DU-1", "$start", upload)
            .execute().isSuccessful)
        // Asks for the statistics sync directly and waits until the stored total equals the
        // uploaded 24000.
        AppRig.services.activityCache.performSync(SyncType.STATISTICS)
        AppRig.await("the statistics") { AppRig.services.databaseHelper.statistics?.totalDistance == 24000L }

        val launch = launchFeedShowing("Spring tour")

        val texts = shown(launch)
        // 24000 m is 14.9 mi, shown as "15 mi" in all three totals; 24000 m in 3000 s is 8 m/s,
        // shown as 17.9 mph.
        for (text in listOf("Total distance: 15 mi", "This month: 15 mi", "Best month: 15 mi", "17.9 mph", "400 kcal")) {
            assertTrue("$text in $texts", texts.contains(text))
        }
        // The news teaser is compared by its start only.
        assertTrue(texts.toString(), texts.any { it.startsWith("Ride into spring") })
    }

    @Test
    fun readMoreOfANewsCardOpensTheArticle() {
        AppRig.server.addNews("Autumn tour", "Ride into autumn", "<p>All about the tour</p>", "en", "img-2")
        AppRig.signIn()
        val launch = launchFeedShowing("Autumn tour")

        // Read more opens WallOfTextActivity, which must show the news title and the text of its
        // HTML body.
        tapCardButton(launch, "Autumn tour")

        val article = UiRig.follow(launch, WallOfTextActivity::class.java).get()
        UiRig.awaitText(article, "All about the tour")
        assertTrue(UiRig.texts(article.window.decorView).contains("Autumn tour"))
    }

    @Test
    fun theWelcomeCardLeadsToTheDeviceRegistration() {
        AppRig.signIn()
        val launch = launchFeedShowing("Connect my eBike")

        // The feed is awaited by the welcome card's button text and the card is found by its
        // title.
        tapCardButton(launch, "Welcome")

        // follow asserts the start itself; the controller it returns is not needed.
        UiRig.follow(launch, DeviceTypeSelectActivity::class.java)
    }

    @Test
    fun aSwipedCardLeavesTheFeedForGood() {
        AppRig.server.addNews("Winter tour", "Ride into winter", "<p>All about it</p>", "en", "img-3")
        AppRig.signIn()
        val launch = launchFeedShowing("Winter tour")

        swipeAway(cards(launch), card(launch, "Winter tour"))

        awaitGone(launch, "Winter tour")
        // Started again, the app does not bring the dismissed card back.
        val again = launchFeedShowing("Welcome")
        assertFalse(shown(again).contains("Winter tour"))
    }

    @Test
    fun acceptingLocationDataOnTheCardSavesItAndRemovesTheCard() {
        val user = AppRig.signIn()
        val launch = launchFeedShowing("Track your rides")

        tapCardButton(launch, "Track your rides")
        // The consent dialog is a platform AlertDialog, not the support one.
        val consent = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(consent.isShowing)
        UiRig.tap(consent.getButton(android.app.AlertDialog.BUTTON_POSITIVE))

        AppRig.await("the saved consent") {
            // The profile may store the flag as "1" or as "true"; either passes.
            AppRig.server.user(user.email).profile().get("geo_data_allowed")?.asString in listOf("1", "true")
        }
        awaitGone(launch, "Track your rides")
    }

    @Test
    fun decliningLocationDataSavesNothingAndKeepsTheCard() {
        AppRig.signIn()
        val launch = launchFeedShowing("Track your rides")
        // from marks the request count so requestsSince sees only what the decline sends.
        val from = AppRig.server.requests().size

        tapCardButton(launch, "Track your rides")
        val consent = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        UiRig.tap(consent.getButton(android.app.AlertDialog.BUTTON_NEGATIVE))

        assertFalse(consent.isShowing)
        assertTrue(shown(launch).contains("Track your rides"))
        // Declining sends no profile save.
        assertFalse(AppRig.requestsSince(from).contains("PUT app/user"))
    }

    @Test
    fun theRideCardSavedAgainWhenTheRideSearchOpensAgainStaysInTheFeed() {
        AppRig.signIn()
        // Milliseconds here, unlike the statistics test above.
        val start = System.currentTimeMillis() - 3_600_000
        assertTrue(AppRig.services.restClient.appService.postActivities(true, "BUI-1", "DU-1", "$start", JsonParser.parseString(
            """{"root":{"activity_list":[{"type":"BIKE_RIDE","start_time":$start,"end_time":${start + 600_000},"title":"Commute"}]}}""")
            .asJsonObject).execute().isSuccessful)
        var asked = 0L
        AppRig.await("the ride synced") {
            // A refresh asked for while the login's sync runs is dropped: ask again each second.
            if (System.currentTimeMillis() - asked > 1000) AppRig.services.activityCache.refreshAll().also { asked = System.currentTimeMillis() }
            AppRig.services.databaseHelper.allRides.isNotEmpty()
        }
        // The ride search publishes the rides; the feed's ride card is saved each time.
        val events = AppRig.events()
        // Opens the ride search twice, each time from a fresh launch. After each opening, the
        // number of saved ride cards labelled ongoing_activity must equal the round: 1, then 2.
        for (time in 1..2) {
            val launch = UiRig.launch().get()
            UiRig.tap(launch.findViewById(R.id.activities_menu_item)!!)
            frames()
            // The search item sits on the screen's action bar.
            assertTrue(launch.findViewById<Toolbar>(R.id.my_ebike_toolbar)!!.menu.performIdentifierAction(R.id.search_activity_list_menu_item, 0))
            UiRig.follow(launch, RideSearchListActivity::class.java)
            AppRig.await("the ride card saved") { events.of<CardActionHolder>().count { (it.card as? FeedCard)?.getAttribute("label") == "ongoing_activity" } == time }
        }

        // A new launch must still show the saved card's "Ride in progress" text.
        awaitShown(launchFeedShowing("Welcome"), "Ride in progress")
    }

    /** A finger drags [item] across [list] and lets go; the list animates the card away. */
    private fun swipeAway(list: RecyclerView, item: View) {
        // The finger moves along the card's vertical centre.
        val y = item.top + item.height / 2f
        val down = SystemClock.uptimeMillis()
        // Each event shares down as its down time and is recycled after dispatch.
        fun touch(action: Int, x: Float, t: Long) {
            val event = MotionEvent.obtain(down, down + t, action, x, y, 0)
            list.dispatchTouchEvent(event)
            event.recycle()
        }
        touch(MotionEvent.ACTION_DOWN, 10f, 0)
        for (step in 1..10) {
            // Ten moves of a tenth of the width each, 10 ms apart, from x 10 to 10 + width; the up
            // at 110 ms lets go.
            touch(MotionEvent.ACTION_MOVE, 10f + step * list.width / 10f, step * 10L)
        }
        touch(MotionEvent.ACTION_UP, 10f + list.width.toFloat(), 110)
        // A second of looper time lets the dismiss animation finish before the feed is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }
}
