package com.bosch.ebike.app.ui

import android.support.design.widget.BottomNavigationView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.ui.login.WelcomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        assertEquals(5, tabs!!.menu.size())
    }
}
