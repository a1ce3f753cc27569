/*
 * Checks the More tab of the signed-in launcher: which rows it lists, in what order, and which
 * screen each row opens. Every test signs in through AppRig, launches through UiRig and taps the
 * tab. A row is found by scanning the children of more_layout for one whose visible texts include
 * a given string resource, and is then tapped. For most rows UiRig.follow yields the screen that
 * was started; for Help only the recorded intent is read.
 */
package com.bosch.ebike.app.ui.more

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.ui.LaunchActivity
import com.bosch.ebike.app.ui.UiRig
import com.bosch.ebike.app.ui.legal.ImprintActivity
import com.bosch.ebike.app.ui.settings.SettingsActivity
import com.bosch.ebike.app.ui.settings.general.AboutActivity
import com.bosch.ebike.app.ui.settings.general.help.HelpActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoreFragmentTest {
    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    /** Signs in, launches the app and opens the More tab. */
    private fun moreTab(): LaunchActivity {
        AppRig.signIn()
        val launch = UiRig.launch().get()
        // Drops intents recorded during start-up, so a later nextStartedActivity returns the one
        // the Help row starts.
        shadowOf(launch).clearNextStartedActivities()
        UiRig.tap(launch.findViewById<View>(R.id.more_menu_item)!!)
        return launch
    }

    private fun rows(launch: LaunchActivity): ViewGroup = launch.findViewById(R.id.more_layout)!!

    /** Taps the row that shows [text]. */
    private fun tapRow(launch: LaunchActivity, text: Int) {
        val rows = rows(launch)
        // Matches on displayed text rather than on view ids, and the first row that contains the
        // label wins.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }
            .firstOrNull { UiRig.texts(it).contains(launch.getString(text)) }
        assertNotNull("no row ${launch.getString(text)}", row)
        UiRig.tap(row!!)
    }

    private fun <T : Activity> opens(launch: LaunchActivity, text: Int, type: Class<T>): T {
        tapRow(launch, text)
        return UiRig.follow(launch, type).get()
    }

    @Test
    fun theRowsOpenSettingsHelpImprintAndAbout() {
        val launch = moreTab()
        val rows = rows(launch)
        // All rows' texts are flattened and compared with exactly four labels, so an extra text in
        // a row or a change of order also fails.
        assertEquals(listOf(R.string.general_settings, R.string.general_help, R.string.general_imprint, R.string.general_about)
            .map { launch.getString(it) }, (0 until rows.childCount).flatMap { UiRig.texts(rows.getChildAt(it)) })

        opens(launch, R.string.general_settings, SettingsActivity::class.java)
        // Help itself is the settings screens' part: only the app's intent for it is checked here.
        tapRow(launch, R.string.general_help)
        // Only the class name of the recorded intent is compared; no HelpActivity is built here.
        assertEquals(HelpActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
        val imprint = opens(launch, R.string.general_imprint, ImprintActivity::class.java)
        // The imprint screen must host a WebView with the web_view id.
        assertNotNull(imprint.findViewById<WebView>(R.id.web_view))
        opens(launch, R.string.general_about, AboutActivity::class.java)
    }
}
