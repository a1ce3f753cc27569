/*
 * Tests the Settings screen's consent toggles, mobile data switch and logout against AppRig's
 * backend. The file also holds top-level helpers shared by the other settings tests: reach,
 * openSettings, textView, row, toggle and answer. Together they let a test walk from the
 * launcher's More tab to Settings, find views by their visible text and answer the latest alert
 * dialog. Each consent test taps a switch, answers the dialog that the tap opens and then polls
 * the user's profile flag at the server, because the update is sent asynchronously.
 */
package com.bosch.ebike.app.ui.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.util.CustomSwitch
import com.bosch.ebike.app.common.util.PreferenceStorage
import com.bosch.ebike.app.ui.LaunchActivity
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.app.ui.login.WelcomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.content.Context
import android.net.ConnectivityManager
import com.bosch.ebike.app.common.user.UserManager
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    @Test
    fun geolocationConsentAcceptedIsSavedOnTheUserAtTheBackend() {
        val user = AppRig.signIn()
        val settings = openSettings()
        val geo = toggle(settings, settings.getString(R.string.general_geolocation_title))
        // Geolocation starts off for the signed-in user.
        assertFalse(geo.isChecked)

        UiRig.tap(geo)
        // Accepting the consent dialog is what turns the switch on.
        answer(DialogInterface.BUTTON_POSITIVE)

        AppRig.await("geo consent at the backend") { flag(user.email, "geo_data_allowed") == 1 }
        assertTrue(geo.isChecked)
    }

    @Test
    fun diagnoseConsentAcceptedIsSavedAndDeclinedIsNot() {
        val user = AppRig.signIn()
        val settings = openSettings()
        val diagnose = toggle(settings, settings.getString(R.string.general_diagnose_use_title))
        // The count is taken before the first tap, so the test can show that declining sends no
        // user update.
        val before = AppRig.server.requests().size

        UiRig.tap(diagnose)
        answer(DialogInterface.BUTTON_NEGATIVE)
        // Declining leaves the switch off and sends no PUT app/user.
        assertFalse(diagnose.isChecked)
        assertFalse(AppRig.requestsSince(before).contains("PUT app/user"))

        UiRig.tap(diagnose)
        answer(DialogInterface.BUTTON_POSITIVE)
        AppRig.await("diagnose consent at the backend") { flag(user.email, "analytics_allowed") == 1 }
        assertTrue(diagnose.isChecked)
    }

    @Test
    fun turningGeolocationOffWarnsFirstAndCancelKeepsIt() {
        val user = AppRig.signIn()
        val settings = openSettings()
        val geo = toggle(settings, settings.getString(R.string.general_geolocation_title))
        UiRig.tap(geo)
        answer(DialogInterface.BUTTON_POSITIVE)
        AppRig.await("geo on") { flag(user.email, "geo_data_allowed") == 1 }

        UiRig.tap(geo)
        // Turning it off asks first; the negative button cancels, so the switch stays on.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(geo.isChecked)

        UiRig.tap(geo)
        answer(DialogInterface.BUTTON_POSITIVE)
        // Confirming sends 0 for the flag.
        AppRig.await("geo off at the backend") { flag(user.email, "geo_data_allowed") == 0 }
        assertFalse(geo.isChecked)
    }

    @Test
    fun mobileDataToggleIsKept() {
        AppRig.signIn()
        val settings = openSettings()
        val mobileData = toggle(settings, settings.getString(R.string.settings_use_mobile_data_title))
        // Mobile data is allowed by default, and one tap turns it off without a dialog.
        assertTrue(mobileData.isChecked)

        UiRig.tap(mobileData)

        assertFalse(PreferenceStorage.isMobileDataAllowed(settings))
    }

    @Test
    fun logoutReturnsToTheWelcomeScreen() {
        AppRig.signIn()
        val settings = openSettings()
        val before = AppRig.server.requests().size

        UiRig.tap(row(settings, settings.getString(R.string.settings_logout)))
        answer(DialogInterface.BUTTON_POSITIVE)

        // Logout restarts the launcher, which then opens the welcome screen; reach is chained
        // because each screen is started by the previous one.
        val launch = reach(settings, LaunchActivity::class.java).get()
        reach(launch, WelcomeActivity::class.java)
        // The failure message lists every request since before, and a logout must have deleted the
        // token at the server.
        assertTrue(AppRig.requestsSince(before).toString(), AppRig.requestsSince(before).contains("DELETE app/token"))
    }

    @Test
    fun logoutWithoutNetworkIsRefused() {
        AppRig.signIn()
        val settings = openSettings()
        val connectivity = settings.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // The network is removed only around the logout tap and its confirmation, and the finally
        // block restores it even if an assertion fails.
        try {
            shadowOf(connectivity).setActiveNetworkInfo(null)
            UiRig.tap(row(settings, settings.getString(R.string.settings_logout)))
            answer(DialogInterface.BUTTON_POSITIVE)
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network)
        }

        // A dialog still shows and the user stays logged in.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(UserManager.isLoggedIn(settings))
        // generateSequence drains every started activity until null, so a LaunchActivity started
        // at any point would be found.
        assertTrue(generateSequence { shadowOf(settings).nextStartedActivity }.none { it.component?.className == LaunchActivity::class.java.name })
    }

    /** A consent flag of the profile at the backend (the app sends 0 or 1). */
    private fun flag(email: String, name: String) = AppRig.server.user(email).profile().get(name)?.asInt
}

/**
 * Like [UiRig.follow], but skips screens the app started on its own meanwhile (the launcher may
 * open the IoT settings once the user is loaded); Robolectric keeps one list of started activities.
 */
fun <T : Activity> reach(from: Activity, type: Class<T>): ActivityController<T> {
    var intent: Intent? = null
    AppRig.await("${type.simpleName} started") {
        // Each started intent is read in order and those for other screens are dropped; they are
        // consumed, so a later reach from the same activity will not see them.
        intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
        intent != null
    }
    // The activity is built with the intent found and run through setup, then the main looper
    // idles so that posted work is done.
    return Robolectric.buildActivity(type, intent).setup().also { ShadowLooper.idleMainLooper() }
}

/** The More tab of the signed-in launcher, then its Settings row. */
fun openSettings(): SettingsActivity {
    // Launches the launcher, taps the More tab and then the row whose text is the Settings string.
    val launch = UiRig.launch().get()
    val tabs = launch.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)!!
    UiRig.tap(tabs.findViewById<View>(R.id.more_menu_item)!!)
    UiRig.tap(row(launch, launch.getString(R.string.general_settings)))
    return reach(launch, SettingsActivity::class.java).get()
}

/** The visible text view showing exactly [text] on [activity]. */
fun textView(activity: Activity, text: String): TextView {
    fun find(v: View): TextView? = when {
        // Anything not shown is skipped along with its children, and the first match in
        // depth-first child order wins.
        !v.isShown -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
        else -> null
    }
    val view = find(activity.window.decorView)
    // On failure the message lists every text in the window, to show what the screen held instead.
    assertNotNull("no \"$text\" on ${activity.javaClass.simpleName}: ${UiRig.texts(activity.window.decorView)}", view)
    return view!!
}

/** The clickable row holding the visible text [text] on [activity]. */
fun row(activity: Activity, text: String): View {
    var view: View? = textView(activity, text)
    // The climb goes up to the first clickable ancestor, or the text view itself, so the tap lands
    // on the row.
    while (view != null && !view.isClickable) view = view.parent as? View
    return view!!
}

/** The switch of the settings toggle titled [title]. */
fun toggle(activity: Activity, title: String): CustomSwitch {
    var view: View? = textView(activity, title)
    // The climb stops at the first ancestor that contains a toggle switch, so the switch belongs
    // to the row with that title.
    while (view != null && view.findViewById<View>(R.id.toggle_switch) == null) view = view.parent as? View
    return view!!.findViewById(R.id.toggle_switch)!!
}

/** Taps [button] of the alert dialog shown last. */
fun answer(button: Int) {
    // Main-thread work runs first so that a dialog from the last tap exists; the test fails if the
    // latest alert dialog is missing or closed.
    ShadowLooper.idleMainLooper()
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
    assertNotNull("no dialog shown", dialog)
    assertTrue("dialog not showing", dialog!!.isShowing)
    UiRig.tap(dialog.getButton(button))
}
