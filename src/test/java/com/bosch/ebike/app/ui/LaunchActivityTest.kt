/*
 * Tests where the launcher activity sends the user and how it takes over an older app install,
 * against AppRig's server. Signed out, it forwards to the welcome screen. Signed in, it shows five
 * bottom tabs, switches page and toolbar title on a tap, sends users without IoT consent to the
 * IoT settings, and sends a blocked app version to the update screen. The migration tests plant
 * the older app's preferences, database and files, broadcast MY_PACKAGE_REPLACED, and check that
 * the data is removed; a stored token with a mobile id becomes the session, while a malformed one
 * leads to the welcome screen.
 */
package com.bosch.ebike.app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import com.bosch.ebike.app.common.util.AppUtils
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.shadows.ShadowLooper
import java.io.File
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.Toolbar
import com.bosch.ebike.R
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.version.event.AppVersionBlockedEvent
import com.bosch.ebike.app.ui.forcedupdate.UpdateAppActivity
import com.bosch.ebike.app.ui.legal.IotSettingsActivity
import com.bosch.ebike.app.ui.login.WelcomeActivity
import com.bosch.ebike.app.ui.more.MoreFragment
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

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    @Test
    fun signedOutTheLauncherHandsOnToTheWelcomeScreen() {
        val launch = UiRig.launch().get()
        UiRig.follow(launch, WelcomeActivity::class.java)
    }

    @Test
    fun signedInTheLauncherShowsTheTabs() {
        AppRig.signIn()
        val launch = UiRig.launch().get()
        val tabs = launch.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
        // Signed in, the bottom navigation has exactly five menu items.
        assertEquals(5, tabs!!.menu.size())
    }

    @Test
    fun aTabTappedShowsItsPageAndTitle() {
        AppRig.signIn()
        val launch = UiRig.launch().get()
        val tabs = launch.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)!!
        val title = launch.findViewById<Toolbar>(R.id.my_ebike_toolbar)!!
        // Without a tap, the dashboard tab is selected and the toolbar shows the general_feed
        // title.
        assertEquals(R.id.dashboard_menu_item, tabs.selectedItemId)
        assertEquals(launch.getString(R.string.general_feed), title.title)

        UiRig.tap(launch.findViewById(R.id.more_menu_item)!!)
        assertEquals(R.id.more_menu_item, tabs.selectedItemId)
        assertEquals(launch.getString(R.string.general_more), title.title)
        val pages = launch.supportFragmentManager.fragments
        // Other tab pages may still be attached to the fragment manager, so only visible fragments
        // are compared, and exactly MoreFragment must be visible.
        assertEquals(listOf(MoreFragment::class.java), pages.filter { it.isVisible }.map { it.javaClass })
    }

    /** The older app's preferences, database and files as it left them, its session stored as [authToken]. */
    private fun olderAppData(authToken: String): List<File> {
        // commit writes synchronously, so the preferences exist before the update broadcast is
        // sent.
        AppRig.context.getSharedPreferences("eBike.privatePreferences", Context.MODE_PRIVATE).edit()
            .putString("auth_provider", "access_token").putString("auth_token", authToken).commit()
        // Creating and closing an empty database named bosch is enough for databaseList to list
        // it.
        AppRig.context.openOrCreateDatabase("bosch", Context.MODE_PRIVATE, null).close()
        // One file goes under internal storage and one under external storage; each parent
        // directory is created first, and the later check requires the directories themselves to
        // be gone.
        return listOf(File(AppRig.context.filesDir, "ActivitiesData/ride.json"), File(AppRig.context.getExternalFilesDir(null), "GPX/tour.gpx"))
            .onEach { it.parentFile!!.mkdirs(); it.writeText("older app") }
    }

    /** Android's broadcast to the app after it was installed over an older one. */
    private fun appUpdated() {
        // setPackage limits the broadcast to the app's own receivers.
        AppRig.context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(AppRig.context.packageName))
        // Runs the queued receiver work on the main looper before the test's assertions.
        ShadowLooper.idleMainLooper()
    }

    private fun assertOlderAppDataRemoved(files: List<File>) {
        assertTrue(AppRig.context.getSharedPreferences("eBike.privatePreferences", Context.MODE_PRIVATE).all.isEmpty())
        assertFalse(AppRig.context.databaseList().contains("bosch"))
        // Checks the parent directories, so removing only the files is not enough.
        assertFalse(files.any { it.parentFile!!.exists() })
    }

    @Test
    fun anUpdateOverTheOlderAppTakesOverItsSessionAndRemovesItsData() {
        // The older app signed its rider up from the phone it knew as "old-phone".
        val email = AppRig.uniqueEmail()
        // The rider is registered with mobile_id old-phone, the device id the migrated app must
        // adopt.
        val signUp = """{"email":"$email","password":"Pedal-2024","first_name":"Ada","last_name":"Rider","language":"en",
            "language_confirmed":1,"mobile_id":"old-phone"}"""
        // Calls the server's public registration directly with OkHttp, outside the app under test,
        // to obtain a real access token.
        val answer = OkHttpClient().newCall(Request.Builder().url(AppRig.server.baseUrl() + "app/user/registration/public")
            .post(RequestBody.create(MediaType.parse("application/json"), signUp)).build()).execute()
        val token = JsonParser.parseString(answer.body()!!.string()).asJsonObject.get("access_token").asString
        // The stored token has the form token:mobile-id, built from the registration's token and
        // old-phone.
        val files = olderAppData("$token:old-phone")

        appUpdated()

        assertOlderAppDataRemoved(files)
        // After the update, the app's device id is the mobile id taken over from the stored token.
        assertEquals("old-phone", AppUtils.getDeviceId(AppRig.context))
        val launch = UiRig.launch().get()
        assertEquals(5, launch.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)!!.menu.size())
        // The profile loads asynchronously, so this waits until the current user's email matches
        // the registered one.
        AppRig.await("the rider's profile") { AppRig.services.userManager.currentUser?.email == email }
    }

    @Test
    fun aFaultyStoredTokenIsNotTakenOverButTheOlderAppsDataIsStillRemoved() {
        // Unlike the first migration test's value, this token has no colon-separated mobile id;
        // its data must still be removed, and the launcher goes to the welcome screen.
        val files = olderAppData("token-without-mobile-id")

        appUpdated()

        assertOlderAppDataRemoved(files)
        UiRig.follow(UiRig.launch().get(), WelcomeActivity::class.java)
    }

    @Test
    fun aSignedInUserWithoutIotConsentIsSentToTheIotSettings() {
        AppRig.signIn()
        val launch = UiRig.launch().get()
        // The redirect starts after the launch, so this waits for a started activity before
        // following it.
        AppRig.await("IoT settings") { shadowOf(launch).peekNextStartedActivity() != null }
        UiRig.follow(launch, IotSettingsActivity::class.java)
        // The launcher finishes itself once it has handed on.
        assertTrue(launch.isFinishing)
    }

    @Test
    fun aBlockedAppVersionSendsTheNextStartToTheUpdateScreen() {
        AppRig.signIn()
        val events = AppRig.events()
        // Reset in the finally block so the flag is cleared even when an assertion fails.
        AppRig.server.setAppVersionBlocked(true)
        try {
            // This launch's result is not used; the launch checked below happens after the blocked
            // answer has arrived.
            UiRig.launch()
            // Any answer carries the block; here the device sync's (the login's sync ended before the block).
            AppRig.services.settingsStore.performSync(SyncType.SYSTEM)
            // Waits for an AppVersionBlockedEvent whose blocked flag is true.
            AppRig.await("blocked answer") { events.of<AppVersionBlockedEvent>().any { it.blocked } }

            val launch = UiRig.launch().get()
            val update = UiRig.follow(launch, UpdateAppActivity::class.java).get()
            assertTrue(launch.isFinishing)
            // The update screen shows its dialog at once; the cast fails the test if the latest
            // dialog is not an AlertDialog.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            assertTrue(UiRig.texts(dialog.window!!.decorView).contains(update.getString(R.string.update_title)))
            UiRig.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
            // The positive button starts an ACTION_VIEW with a market URI and leaves the update
            // screen open.
            val store = shadowOf(update).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals("market", store.data!!.scheme)
            assertFalse(update.isFinishing)
            // The negative button finishes the update screen.
            UiRig.tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
            assertTrue(update.isFinishing)
        } finally {
            AppRig.server.setAppVersionBlocked(false)
        }
    }
}
