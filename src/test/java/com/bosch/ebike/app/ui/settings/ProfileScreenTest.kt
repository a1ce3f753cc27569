/*
 * Exercises the profile screen against the backend held by AppRig.server. Each test signs in,
 * opens the profile with openSettings and reach, edits fields or the password section, and then
 * checks what the server stored, which requests it got and whether the screen finished. Checks
 * that nothing was sent take the request count before acting and read requestsSince after a short
 * sleep, because a send would run off the main thread.
 */
package com.bosch.ebike.app.ui.settings

import android.content.DialogInterface
import android.support.design.widget.TextInputLayout
import android.widget.EditText
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.user.User
import com.bosch.ebike.app.common.user.UserManager
import com.bosch.ebike.app.common.util.AppUtils
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.app.ui.settings.profile.ProfileActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    @Test
    fun editedNameAndHeightAreSavedAtTheBackend() {
        val user = AppRig.signIn()
        val profile = openProfile(user)

        profile.findViewById<EditText>(R.id.profile_first_name)!!.setText("Grace")
        // Tapping the height opens a picker, and confirming it untouched takes its preset value.
        UiRig.tap(profile.findViewById(R.id.profile_height_text)!!)
        answer(DialogInterface.BUTTON_POSITIVE)
        // The picker's default, 175 cm, in the user's unit system.
        UiRig.awaitText(profile, if (AppUtils.isMetricUnits()) "175 cm" else "5' 9\"")
        UiRig.tap(profile.findViewById(R.id.profile_save_button)!!)

        // The save reaches the server asynchronously, so the stored profile is polled rather than
        // read once.
        AppRig.await("profile saved") { AppRig.server.user(user.email).profile().get("first_name")?.asString == "Grace" }
        // The 0.5 tolerance lets a value near 175 still pass, such as 5' 9" converted to 175.26
        // cm.
        assertEquals(175.0, AppRig.server.user(user.email).profile().get("height").asDouble, 0.5)
        // A successful save also finishes the screen.
        AppRig.await("profile closed") { profile.isFinishing }
    }

    @Test
    fun wrongCurrentPasswordIsRefused() {
        // Signing in with a known password lets the server's copy be compared afterwards.
        val user = AppRig.signIn(password = "Pedal-2024")
        val profile = openProfile(user)

        UiRig.tap(profile.findViewById(R.id.profile_password_switch)!!)
        profile.findViewById<EditText>(R.id.user_profile_current_password)!!.setText("Wrong-2024")
        profile.findViewById<EditText>(R.id.user_profile_new_password)!!.setText("Brand-new-2025")
        UiRig.tap(profile.findViewById(R.id.profile_password_button)!!)

        val current = profile.findViewById<TextInputLayout>(R.id.user_profile_current_password_layout)!!
        // The error appears asynchronously, so the field's error is awaited rather than read at
        // once.
        AppRig.await("incorrect password shown") { current.error?.toString() == profile.getString(R.string.general_error_incorrect_password) }
        // The server keeps the old password and the screen stays open for another try.
        assertEquals("Pedal-2024", AppRig.server.user(user.email).password())
        assertFalse(profile.isFinishing)
    }

    @Test
    fun rightCurrentPasswordChangesItAndTheNewOneLogsIn() {
        val user = AppRig.signIn(password = "Pedal-2024")
        val profile = openProfile(user)

        UiRig.tap(profile.findViewById(R.id.profile_password_switch)!!)
        profile.findViewById<EditText>(R.id.user_profile_current_password)!!.setText("Pedal-2024")
        profile.findViewById<EditText>(R.id.user_profile_new_password)!!.setText("Brand-new-2025")
        UiRig.tap(profile.findViewById(R.id.profile_password_button)!!)

        // A successful change finishes the screen and shows a toast.
        AppRig.await("password changed") { profile.isFinishing }
        assertEquals(profile.getString(R.string.user_profile_password_updated), ShadowToast.getTextOfLatestToast())
        assertEquals("Brand-new-2025", AppRig.server.user(user.email).password())
        // The user is still logged in after the change.
        assertTrue(UserManager.isLoggedIn(profile))
    }

    @Test
    fun invalidPasswordsAreRefusedBeforeAnythingIsSent() {
        val user = AppRig.signIn()
        val profile = openProfile(user)
        // The request count before the edit, so requestsSince(before) lists only what this test's
        // taps caused.
        val before = AppRig.server.requests().size

        UiRig.tap(profile.findViewById(R.id.profile_password_switch)!!)
        // An empty current password and a two-character new one are each refused with their own
        // field error.
        profile.findViewById<EditText>(R.id.user_profile_current_password)!!.setText("")
        profile.findViewById<EditText>(R.id.user_profile_new_password)!!.setText("ab")
        UiRig.tap(profile.findViewById(R.id.profile_password_button)!!)

        assertEquals(profile.getString(R.string.general_error_empty_password),
            profile.findViewById<TextInputLayout>(R.id.user_profile_current_password_layout)!!.error?.toString())
        assertEquals(profile.getString(R.string.user_profile_error_password_invalid),
            profile.findViewById<TextInputLayout>(R.id.user_profile_new_password_layout)!!.error?.toString())
        // The 300 ms wait gives a request sent from a background thread time to arrive before its
        // absence is checked.
        Thread.sleep(300)
        assertFalse(AppRig.requestsSince(before).contains("PUT app/user/password"))
    }

    @Test
    fun leavingWithUnsavedChangesAsksAndDiscardSendsNothing() {
        val user = AppRig.signIn()
        val profile = openProfile(user)
        val before = AppRig.server.requests().size

        profile.findViewById<EditText>(R.id.profile_last_name)!!.setText("Lovelace")
        // Going back with an unsaved change must not finish the screen; it must ask first.
        profile.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertFalse(profile.isFinishing)
        // The negative button discards the changes, so the screen finishes without saving.
        answer(DialogInterface.BUTTON_NEGATIVE)

        assertTrue(profile.isFinishing)
        Thread.sleep(300)
        assertFalse(AppRig.requestsSince(before).contains("PUT app/user"))
        // The server still holds the last name the user started with.
        assertEquals("Rider", AppRig.server.user(user.email).profile().get("last_name").asString)
    }

    private fun openProfile(user: User): ProfileActivity {
        val settings = openSettings()
        UiRig.tap(row(settings, settings.getString(R.string.settings_my_profile)))
        val profile = reach(settings, ProfileActivity::class.java).get()
        // Waiting for the email to show means the form is filled before the test edits it.
        UiRig.awaitText(profile, user.email)
        return profile
    }
}
