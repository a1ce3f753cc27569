/*
 * Exercises the About, Help and language confirmation screens. About and Help are entered from the
 * More tab through the top-level openMore, and each next screen is reached from the one before.
 * chooseDevice drives Help's device dialog and turns the expandable FAQ list into a map from
 * question text to "module: answer" strings, so expectations can be built from string resources.
 * The language test marks the account unconfirmed, lets launching lead to the confirmation screen
 * and hands the selector's result back by hand. It then waits for the backend profile to hold the
 * confirmed language.
 */
package com.bosch.ebike.app.ui.settings

import android.app.Activity
import android.app.AlertDialog
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.user.User
import com.bosch.ebike.app.common.util.AppUtils
import com.bosch.ebike.app.ui.LaunchActivity
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.app.ui.legal.LanguageConfirmActivity
import com.bosch.ebike.app.ui.legal.LicensesActivity
import com.bosch.ebike.app.ui.settings.general.AboutActivity
import com.bosch.ebike.app.ui.settings.general.WallOfTextActivity
import com.bosch.ebike.app.ui.settings.general.help.HelpActivity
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GeneralScreensTest {
    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    @Test
    fun aboutShowsTheVersionAndTheLicenceTexts() {
        AppRig.signIn()
        val launch = openMore()
        UiRig.tap(row(launch, launch.getString(R.string.general_about)))
        val about = reach(launch, AboutActivity::class.java).get()
        // The expected version comes from AppUtils for the same activity, so it follows whatever
        // version the build carries.
        UiRig.awaitText(about, AppUtils.getAppVersionName(about))

        UiRig.tap(about.findViewById(R.id.about_licenses_row)!!)
        val licences = reach(about, LicensesActivity::class.java).get()
        UiRig.awaitText(licences, "Gson")
        val list = licences.findViewById<ListView>(R.id.licenses_list_view)!!
        // Clicks the first licence with a null view; its text screen must contain "Apache
        // License".
        list.performItemClick(null, 0, 0)
        val text = reach(licences, WallOfTextActivity::class.java).get()
        UiRig.awaitText(text, "Apache License")
    }

    @Test
    fun helpShowsTheQuestionsAndAnswersOfTheDeviceChosenInTheDeviceDialog() {
        AppRig.signIn()
        val launch = openMore()
        UiRig.tap(row(launch, launch.getString(R.string.general_help)))
        val help = reach(launch, HelpActivity::class.java).get()
        UiRig.awaitText(help, help.getString(R.string.faq_current_device_title))
        val s = { id: Int -> help.getString(id) }

        // No bike was used yet: the app asks for the device first.
        val devices = AppServices.getInstance().allDeviceScreens
        // The dialog offers one entry per device screen known to AppServices.
        assertEquals(devices.size, (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.count)
        val kiox = chooseDevice(help, R.string.device_kiox_name)
        // A question the display answers itself; one only the app answers; one only another display answers.
        assertEquals(listOf("${s(R.string.general_kiox_module_name)}: ${s(R.string.faq_answer_kiox_2)}"), kiox[s(R.string.faq_question_2)])
        assertEquals(listOf("${s(R.string.general_app_module_name)}: ${s(R.string.faq_answer_app_1)}"), kiox[s(R.string.faq_question_1)])
        assertFalse(kiox.containsKey(s(R.string.faq_question_3)))

        UiRig.tap(help.findViewById(R.id.change_device_text)!!)
        val nyon = chooseDevice(help, R.string.device_nyon_name)
        // For this display the first question has two answers, the display's before the app's, and
        // the order is part of the check.
        assertEquals(listOf("${s(R.string.general_nyon_module_name)}: ${s(R.string.faq_answer_nyon_1)}",
            "${s(R.string.general_app_module_name)}: ${s(R.string.faq_answer_app_1)}"), nyon[s(R.string.faq_question_1)])
        assertFalse(nyon.containsKey(s(R.string.faq_question_24)))
    }

    @Test
    fun theChosenLanguageIsConfirmedAtTheBackend() {
        val user = AppRig.signIn()
        // The account's language was not confirmed yet (as after an older app version).
        AppServices.getInstance().userManager.handleAuthError(User.UserBuilder(user).setLanguageConfirmed(0).build())
        AppRig.await("language unconfirmed") {
            profile(user).get("language_confirmed").asInt == 0 && AppServices.getInstance().userManager.currentUser.languageConfirmed == 0
        }

        val launch = UiRig.launch().get()
        // With the language unconfirmed, launching leads to LanguageConfirmActivity.
        val confirm = reach(launch, LanguageConfirmActivity::class.java).get()
        UiRig.tap(row(confirm, confirm.getString(R.string.language_confirm_select)))
        // Peeking leaves the intent queued, and it is kept because receiveResult below needs the
        // request being answered.
        val selectorIntent = shadowOf(confirm).peekNextStartedActivityForResult().intent
        val selector = reach(confirm, LanguageSelectorActivity::class.java).get()

        chooseLanguage(selector, "Germany", "German")
        assertTrue(selector.isFinishing)
        // Hands the selector's result code and intent back to the confirmation screen by hand.
        shadowOf(confirm).receiveResult(selectorIntent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
        UiRig.tap(row(confirm, confirm.getString(R.string.general_continue)))

        // language_confirmed turns 1 only after Continue is tapped.
        AppRig.await("language at the backend") { profile(user).get("language_confirmed").asInt == 1 }
        // Germany with German is expected to give the tag de-DE.
        assertEquals("de-DE", profile(user).get("language").asString)
    }

    /** Chooses the device named [name] in the help screen's device dialog; returns its questions with "module: answer" texts. */
    private fun chooseDevice(help: Activity, name: Int): Map<String, List<String>> {
        val dialog = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Adapter items are compared as plain strings; first throws if the name is absent.
        val position = (0 until dialog.adapter.count).first { dialog.adapter.getItem(it) == help.getString(name) }
        dialog.performItemClick(null, position, position.toLong())
        ShadowLooper.idleMainLooper()
        UiRig.awaitText(help, help.getString(name))

        val list = help.findViewById<ExpandableListView>(R.id.expandable_list_view)!!
        val adapter = list.expandableListAdapter
        fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()
        // Keys are question texts, so if a question repeated, only its last group would be kept.
        return (0 until adapter.groupCount).associate { group ->
            text(adapter.getGroupView(group, true, null, list), R.id.faq_question) to (0 until adapter.getChildrenCount(group)).map {
                val answer = adapter.getChildView(group, it, false, null, list)
                "${text(answer, R.id.faq_module_name)}: ${text(answer, R.id.faq_answer_item)}"
            }
        }
    }

    private fun profile(user: User) = AppRig.server.user(user.email).profile()

    /** Opens the country [country] in the selector's list and taps its language [language]. */
    private fun chooseLanguage(selector: Activity, country: String, language: String) {
        val list = selector.findViewById<ExpandableListView>(R.id.country_list_view)!!
        val adapter = list.expandableListAdapter
        // Groups are Pairs whose first element is the country name.
        val group = (0 until adapter.groupCount).first { (adapter.getGroup(it) as Pair<*, *>).first == country }
        // The group is expanded first so its child gets a flat list position.
        list.expandGroup(group)
        val child = (0 until adapter.getChildrenCount(group)).first {
            adapter.getChildView(group, it, false, null, list).findViewById<android.widget.TextView>(android.R.id.text1)!!.text == language
        }
        // performItemClick expects the flat position, so the group and child pair is packed and
        // converted; the child index is passed as the id.
        val flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child))
        list.performItemClick(adapter.getChildView(group, child, false, null, list), flat, child.toLong())
        ShadowLooper.idleMainLooper()
    }
}

/** The More tab of the signed-in launcher. */
fun openMore(): LaunchActivity {
    // Does not sign in: both tests here that call it sign in first.
    val launch = UiRig.launch().get()
    val tabs = launch.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)!!
    UiRig.tap(tabs.findViewById<View>(R.id.more_menu_item)!!)
    return launch
}
