/*
 * Robolectric tests of the language confirmation screen. Each test creates a user with
 * language_confirmed set to 0 and logs in through the app's own user manager, then follows a fresh
 * launch to the confirm screen. One test picks a country and language in the selector, hands the
 * selector's result back by hand, and checks both the server profile and the stored app language.
 * The other test cuts the network and checks that nothing is sent and that Back does not leave the
 * screen.
 */
package com.bosch.ebike.app.ui.legal

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.user.User
import com.bosch.ebike.app.common.user.events.LogoutRequest
import com.bosch.ebike.app.common.user.events.UserSignedUpEvent
import com.bosch.ebike.app.common.util.LocaleHelper
import com.bosch.ebike.app.common.util.PreferenceStorage
import com.bosch.ebike.app.common.util.SecureString
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.app.ui.settings.LanguageSelectorActivity
import org.greenrobot.eventbus.EventBus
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
class LanguageConfirmActivityTest {
    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    /** Signs up (the way the app does) a user whose language is not confirmed yet, and logs in. */
    private fun signInUnconfirmed(): String {
        // A unique address keeps this run's account apart from any other account on the test
        // server.
        val email = AppRig.uniqueEmail()
        val users = AppRig.services.userManager
        val events = AppRig.events()
        try {
            // The sign-up goes through loginUser with a built user. languageConfirmed 0 is what
            // the tests rely on to reach the confirm screen.
            users.loginUser(User.UserBuilder().setEmail(email).setFirstName("Ada").setLastName("Rider")
                .setLanguage("en").setLanguageConfirmed(0).build(), SecureString("Pedal-2024"))
            AppRig.await("sign-up") { AppRig.server.user(email) != null }
            users.authenticateUser(email, SecureString("Pedal-2024"))
            // Login ends in either a sign-up event or a logout request, so the wait watches for
            // both, and the check turns a logout into a clear failure.
            AppRig.await("login") { events.of<UserSignedUpEvent>().isNotEmpty() || events.of<LogoutRequest>().isNotEmpty() }
            check(events.of<LogoutRequest>().isEmpty()) { "login refused" }
        } finally {
            // The event collector is unregistered in finally, so a failed wait does not leave it
            // subscribed on the default bus.
            EventBus.getDefault().unregister(events)
        }
        return email
    }

    private fun languageConfirm(): LanguageConfirmActivity =
        UiRig.follow(UiRig.launch().get(), LanguageConfirmActivity::class.java).get()

    private fun button(activity: LanguageConfirmActivity, text: Int): Button {
        // Buttons are found by label among the siblings of the selected-country text; first throws
        // when no Button there has that label.
        val root = activity.findViewById<View>(R.id.selected_country_text)!!.parent as ViewGroup
        return (0 until root.childCount).map { root.getChildAt(it) }
            .first { it is Button && it.text == activity.getString(text) } as Button
    }

    @Test
    fun aNewUserConfirmsTheLanguagePickedInTheSelector() {
        val email = signInUnconfirmed()
        val activity = languageConfirm()

        UiRig.tap(button(activity, R.string.language_confirm_select))
        val selector = UiRig.follow(activity, LanguageSelectorActivity::class.java).get()
        // The group and child indexes come from LocaleHelper.countries, so the click lands on DE
        // and de whatever the list order is.
        val group = LocaleHelper.countries.indexOfFirst { it.countryCode == "DE" }
        val child = LocaleHelper.countries[group].languageCodes.indexOf("de")
        val list = selector.findViewById<ExpandableListView>(R.id.country_list_view)!!
        list.expandGroup(group)
        // performItemClick takes a position in the expanded flat list, so the packed group and
        // child position is converted first.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0)
        // Picking a language finishes the selector at once.
        assertTrue(selector.isFinishing)
        val selectorShadow = shadowOf(selector)
        // The selector's answer goes back to the screen that asked for it.
        shadowOf(activity).receiveResult(selector.intent, selectorShadow.resultCode, selectorShadow.resultIntent)
        assertTrue(activity.findViewById<TextView>(R.id.selected_country_text)!!.text.contains("Germany (German)"))

        UiRig.tap(button(activity, R.string.general_continue))
        // The profile is read only after the screen finishes, the sign used here that the language
        // was saved.
        AppRig.await("language saved") { activity.isFinishing }
        val profile = AppRig.server.user(email)!!.profile()
        // The saved language is the tag de-DE, the same value that the app stores as its current
        // language below.
        assertEquals("de-DE", profile.get("language").asString)
        assertEquals(1, profile.get("language_confirmed").asInt)
        assertEquals("de-DE", PreferenceStorage.getCurrentAppLanguage(activity))
    }

    @Test
    fun withoutNetworkNothingIsSentAndBackDoesNotLeave() {
        val email = signInUnconfirmed()
        val activity = languageConfirm()
        // Back is ignored, so the screen stays until the language is confirmed.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val sent = AppRig.server.requests().size
        UiRig.tap(button(activity, R.string.general_continue))
        // Instead of a request, the no-internet dialog appears, and the server profile still holds
        // language_confirmed 0.
        assertTrue(UiRig.texts(ShadowDialog.getLatestDialog().window!!.decorView)
            .contains(activity.getString(R.string.general_no_internet)))
        assertFalse(AppRig.requestsSince(sent).contains("PUT app/user"))
        assertFalse(activity.isFinishing)
        assertEquals(0, AppRig.server.user(email)!!.profile().get("language_confirmed").asInt)
    }
}
