/*
 * Robolectric tests that drive the IoT consent screen through its UI. Each test signs a user in,
 * follows a fresh launch to the screen and ticks consents by tapping rows and answering the
 * dialogs they open. It then taps Finish and checks the consent flags in the test server's
 * profile. The helpers keep no state of their own and read dialogs through ShadowDialog's latest
 * dialog, so each answer must come right after the tap that opened its dialog.
 */
package com.bosch.ebike.app.ui.legal

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import com.bosch.ebike.R
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.user.events.UserLoginCompletedEvent
import com.bosch.ebike.app.ui.LaunchActivity
import com.bosch.ebike.app.ui.UiRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class IotSettingsActivityTest {
    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    /** A signed-in user who never answered the IoT consents starts on this screen. */
    private fun iotSettings(): IotSettingsActivity =
        UiRig.follow(UiRig.launch().get(), IotSettingsActivity::class.java).get()

    /**
     * The non-null assertion makes a missing id fail the test at the lookup rather than at some
     * later use.
     */
    private fun checkbox(activity: IotSettingsActivity, id: Int) = activity.findViewById<CheckBox>(id)!!

    /** Taps the row that holds the checkbox [id]. */
    private fun tapRow(activity: IotSettingsActivity, id: Int) = UiRig.tap(checkbox(activity, id).parent as View)

    /**
     * Answers the dialog opened last, after asserting that it is still showing. button is one of
     * the DialogInterface.BUTTON_* constants, and the cast fails if the latest dialog is not a
     * platform AlertDialog.
     */
    private fun answer(button: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        UiRig.tap(dialog.getButton(button))
    }

    /**
     * Collects every text in the latest dialog's view tree, so callers can check titles and
     * messages without knowing its layout.
     */
    private fun dialogTexts(): List<String> = UiRig.texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * Finish is found by its label among the direct children of the layout that holds the first
     * service text; first throws if no Button there has that label.
     */
    private fun tapFinish(activity: IotSettingsActivity) {
        val finish = activity.getString(R.string.general_finish)
        val root = activity.findViewById<View>(R.id.activation_service_text_first)!!.parent as android.view.ViewGroup
        UiRig.tap((0 until root.childCount).map { root.getChildAt(it) }.first { it is Button && it.text == finish })
    }

    @Test
    fun consentsGivenAreSavedOnTheUserAndTheAppGoesOn() {
        // Signing in must come before the launch, because iotSettings expects a signed-in user who
        // has not answered the consents.
        val user = AppRig.signIn()
        val activity = iotSettings()
        // Tapping the row rather than the box opens the geolocation consent dialog, whose title
        // the next line checks.
        tapRow(activity, R.id.activation_service_geo_checkbox)
        assertTrue(dialogTexts().contains(activity.getString(R.string.consent_geolocation_title)))
        answer(DialogInterface.BUTTON_POSITIVE)
        tapRow(activity, R.id.activation_service_fitness_checkbox)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(checkbox(activity, R.id.activation_service_geo_checkbox).isChecked)
        assertTrue(checkbox(activity, R.id.activation_service_fitness_checkbox).isChecked)
        // Diagnose was never tapped, so it stays unticked, and analytics_allowed is expected as 0
        // below.
        assertFalse(checkbox(activity, R.id.activation_service_diagnose_checkbox).isChecked)

        tapFinish(activity)
        // The profile is read only once the screen has started the next activity, the sign used
        // here that saving has finished.
        AppRig.await("consents saved") { shadowOf(activity).nextStartedActivity != null }
        val profile = AppRig.server.user(user.email)!!.profile()
        assertEquals(1, profile.get("geo_data_allowed").asInt)
        assertEquals(1, profile.get("fitness_data_allowed").asInt)
        assertEquals(0, profile.get("analytics_allowed").asInt)
        // Finishing also records acknowledged_iotp_version as 1, next to the three flags.
        assertEquals(1, profile.get("acknowledged_iotp_version").asInt)
        assertTrue(activity.isFinishing)

        // The next start of the app no longer asks.
        val events = AppRig.events()
        val launch = UiRig.launch().get()
        AppRig.await("user loaded") { events.of<UserLoginCompletedEvent>().isNotEmpty() }
        // Draining the main looper lets any navigation queued after login run before the test
        // asserts that none was started.
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(launch).nextStartedActivity)
    }

    @Test
    fun missingConsentsAreWarnedAboutAndADeclineIsKept() {
        val user = AppRig.signIn()
        val activity = iotSettings()
        // The request count taken here lets requestsSince list only the requests that this test
        // causes.
        val sent = AppRig.server.requests().size

        tapFinish(activity)
        // With nothing ticked, a single warning text must name both the missing geolocation
        // consent and the missing fitness consent.
        assertTrue(dialogTexts().any { it.contains(activity.getString(R.string.iot_no_geolocation_warning)) &&
            it.contains(activity.getString(R.string.iot_no_fitness_warning)) })
        // Negative closes the warning and keeps the user on the screen so they can change their
        // answers.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse("No keeps the screen", activity.isFinishing)

        tapRow(activity, R.id.activation_service_geo_checkbox)
        // Declining the consent dialog leaves the box unticked.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(checkbox(activity, R.id.activation_service_geo_checkbox).isChecked)
        tapRow(activity, R.id.activation_service_geo_checkbox)
        answer(DialogInterface.BUTTON_POSITIVE)
        // This time the box is tapped directly, not through its row.
        UiRig.tap(checkbox(activity, R.id.activation_service_geo_checkbox))
        assertFalse("a tap on the ticked box withdraws it", checkbox(activity, R.id.activation_service_geo_checkbox).isChecked)
        tapRow(activity, R.id.activation_service_fitness_checkbox)
        answer(DialogInterface.BUTTON_POSITIVE)
        // Ticking and unticking change only the screen; no user update has been sent yet.
        assertFalse(AppRig.requestsSince(sent).contains("PUT app/user"))

        tapFinish(activity)
        val warning = dialogTexts()
        assertTrue(warning.any { it.contains(activity.getString(R.string.iot_no_geolocation_warning)) })
        // Now the warning covers only the geolocation consent, which is still missing.
        assertFalse(warning.any { it.contains(activity.getString(R.string.iot_no_fitness_warning)) })
        // Positive accepts the decline, so the screen saves and moves on to LaunchActivity.
        answer(DialogInterface.BUTTON_POSITIVE)
        AppRig.await("consents saved") { shadowOf(activity).nextStartedActivity?.component?.className == LaunchActivity::class.java.name }
        val profile = AppRig.server.user(user.email)!!.profile()
        // The withdrawn geolocation consent is stored as 0 and the accepted fitness consent as 1.
        assertEquals(0, profile.get("geo_data_allowed").asInt)
        assertEquals(1, profile.get("fitness_data_allowed").asInt)
    }
}
