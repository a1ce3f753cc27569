/*
 * Robolectric tests of the welcome screen's log-in and sign-up forms. Each test follows a fresh
 * launch to the screen, types into the form fields by id and taps the buttons. It then checks the
 * field errors, the latest dialog, the legal terms fragment, the test server's accounts and
 * UserManager's login state. existingAccount creates a server account through a full sign-in and
 * then clears the token, so the app starts signed out while the backend already knows the address.
 */
package com.bosch.ebike.app.ui.login

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.bosch.ebike.R
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.user.UserManager
import com.bosch.ebike.app.common.util.TokenStore
import com.bosch.ebike.app.ui.LaunchActivity
import com.bosch.ebike.app.ui.UiRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    /**
     * Follows a fresh launch to the welcome screen.
     */
    private fun welcome(): WelcomeActivity = UiRig.follow(UiRig.launch().get(), WelcomeActivity::class.java).get()

    private fun type(activity: Activity, id: Int, text: String) =
        activity.findViewById<EditText>(id)!!.setText(text)

    /** An account the backend holds, with the app signed out again. */
    private fun existingAccount(password: String): String {
        val email = AppRig.uniqueEmail()
        AppRig.signIn(email, password)
        // Clearing only the token signs the app out locally, while the server account stays.
        TokenStore.clearToken(AppRig.context)
        return email
    }

    private fun logIn(activity: WelcomeActivity, email: String, password: String) {
        // The log-in form is opened first, then filled in, then submitted.
        UiRig.tap(activity.findViewById<View>(R.id.welcome_show_login_button)!!)
        type(activity, R.id.welcome_login_email, email)
        type(activity, R.id.welcome_login_password, password)
        UiRig.tap(activity.findViewById<View>(R.id.welcome_login_button)!!)
    }

    private fun dialogTexts(): List<String> {
        val dialog = ShadowDialog.getLatestDialog()
        // Fails with a message when no dialog was ever shown, and only then checks that the dialog
        // is still up.
        assertNotNull("no dialog shown", dialog)
        assertTrue(dialog.isShowing)
        return UiRig.texts(dialog.window!!.decorView)
    }

    private fun fillSignUp(activity: WelcomeActivity, first: String, last: String, email: String, password: String) {
        UiRig.tap(activity.findViewById<View>(R.id.welcome_show_sign_up_button)!!)
        type(activity, R.id.welcome_sign_up_first_name, first)
        type(activity, R.id.welcome_sign_up_last_name, last)
        type(activity, R.id.welcome_sign_up_email, email)
        type(activity, R.id.welcome_sign_up_password, password)
        // Continue is tapped after all four fields are set, since the tests expect it to validate
        // them before the legal fragment can appear.
        UiRig.tap(activity.findViewById<View>(R.id.welcome_sign_up_continue_button)!!)
    }

    @Test
    fun logInWithTheRightPasswordOpensTheMainScreen() {
        val email = existingAccount("Pedal-2024")
        val activity = welcome()
        logIn(activity, email, "Pedal-2024")
        // The also block asserts that the started activity is LaunchActivity, while the wait's
        // condition only asks that some activity was started.
        AppRig.await("login") { shadowOf(activity).nextStartedActivity?.also {
            assertEquals(LaunchActivity::class.java.name, it.component!!.className)
        } != null }
        assertTrue(UserManager.isLoggedIn(AppRig.context))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aWrongPasswordOrAnInvalidAddressIsRefused() {
        val email = existingAccount("Pedal-2024")
        val activity = welcome()

        logIn(activity, "not-an-address", "Pedal-2024")
        // An invalid address is caught on the field itself, and no dialog is shown.
        assertEquals(activity.getString(R.string.welcome_email_invalid),
            activity.findViewById<EditText>(R.id.welcome_login_email)!!.error?.toString())
        assertNull(ShadowDialog.getLatestDialog())

        logIn(activity, email, "Wrong-2024")
        AppRig.await("login failed dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogTexts().contains(activity.getString(R.string.welcome_login_failed_title)))
        // After the failed login, the progress indicator is hidden again.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.welcome_progress)!!.visibility)
        assertFalse(UserManager.isLoggedIn(AppRig.context))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun createAccountAcceptsTheLegalTermsThenSignsUpAndLogsIn() {
        val activity = welcome()
        val email = AppRig.uniqueEmail()
        fillSignUp(activity, "Grace", "Rider", email, "Pedal-2024")

        val legal = activity.supportFragmentManager.findFragmentByTag("sign_up_legal") as SignUpLegalFragment
        val view = legal.view!!
        // The terms fragment repeats the entered first name, last name and address.
        assertTrue(UiRig.texts(view).containsAll(listOf("Grace", "Rider", email)))
        val accept = view.findViewById<View>(R.id.signup_legal_button)!!
        // Accept stays disabled until the combined terms checkbox is ticked.
        assertFalse("accept before the terms are ticked", accept.isEnabled)
        UiRig.tap(view.findViewById<CheckBox>(R.id.signup_legal_termsconditions_cancellationpolicy_consumerinfo_checkbox)!!)
        assertTrue(accept.isEnabled)
        // No account exists on the server before accepting, so sign-up waits for the terms.
        assertNull("nothing sent before accepting", AppRig.server.user(email))
        UiRig.tap(accept)

        // The first started activity marks that sign-up and the login after it have finished.
        AppRig.await("sign-up and login") { shadowOf(activity).nextStartedActivity != null }
        val account = AppRig.server.user(email)
        assertNotNull(account)
        assertEquals("Grace", account!!.profile().get("first_name")?.asString)
        assertTrue(UserManager.isLoggedIn(AppRig.context))
    }

    @Test
    fun signUpRefusesInvalidInputAndAnAddressAlreadyTaken() {
        val taken = existingAccount("Pedal-2024")
        val activity = welcome()

        // The address and the short password fail validation together, and the legal fragment is
        // not shown.
        fillSignUp(activity, "Grace", "Rider", "grace-at-example", "short")
        assertEquals(activity.getString(R.string.welcome_email_invalid),
            activity.findViewById<EditText>(R.id.welcome_sign_up_email)!!.error?.toString())
        assertEquals(activity.getString(R.string.welcome_password_invalid),
            activity.findViewById<EditText>(R.id.welcome_sign_up_password)!!.error?.toString())
        assertNull(activity.supportFragmentManager.findFragmentByTag("sign_up_legal"))

        // With an address already on the server, the fields pass the local checks, so the refusal
        // can come only from the server.
        type(activity, R.id.welcome_sign_up_email, taken)
        type(activity, R.id.welcome_sign_up_password, "Pedal-2024")
        UiRig.tap(activity.findViewById<View>(R.id.welcome_sign_up_continue_button)!!)
        val legal = activity.supportFragmentManager.findFragmentByTag("sign_up_legal") as SignUpLegalFragment
        UiRig.tap(legal.view!!.findViewById<CheckBox>(R.id.signup_legal_termsconditions_cancellationpolicy_consumerinfo_checkbox)!!)
        UiRig.tap(legal.view!!.findViewById<View>(R.id.signup_legal_button)!!)
        // The server's refusal shows a dialog. The user stays signed out, and the continue button
        // can be used again.
        AppRig.await("sign-up error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(UserManager.isLoggedIn(AppRig.context))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.findViewById<View>(R.id.welcome_sign_up_continue_button)!!.isEnabled)
    }
}
