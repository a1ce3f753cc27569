package com.bosch.ebike.app

import android.app.Activity
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.model.AppRig.await
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], instrumentedPackages = ["com.bosch.ebike.app.common.PeriodicSyncScheduler"])
class EbikeApplicationTest {
    private val server = AppRig.server

    /** What one full sync of the registered targets asks the backend for. */
    private val fullSync = listOf(
        "GET app/user",
        "GET app/activities/ride/headers/modified/0",
        "GET app/activities/trip/headers/modified/0",
        "GET app/navigation/my_items/routes",
        "GET app/navigation/my_items/destinations",
        "GET app/statistics/box",
        "GET app/devices/my_ebikes",
        "GET app/devices/buis",
        "GET app/devices/batteries",
        "GET app/devices/drive_units",
        "GET app/news",
        "GET app/purchase/licenses",
    )

    @Before
    fun setUp() {
        AppRig.setUp()
        // The scheduler reads the test clock (instrumentedPackages); it starts near the epoch, so
        // it is set to the wall-clock time first.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()))
    }

    @After
    fun tearDown() {
        AppRig.tearDown()
    }

    @Test
    fun startCreatesEveryServiceAndALoginSyncsEveryRegisteredTarget() {
        val s = AppRig.services
        assertTrue(AppRig.context is EbikeApplication)
        assertSame(EventBus.getDefault(), s.eventBus)
        listOf(s.analytics, s.databaseHelper, s.restClient, s.settingsStore, s.userManager, s.activityCache,
            s.deviceManager, s.locationManager, s.locationTracker, s.systemManager, s.syncScheduler, s.bleManager,
            s.communicationManager, s.systemSync, s.routeManager, s.routeSyncManager, s.firmwareManager,
            s.licenseManager, s.wearableManager).forEach { assertNotNull(it) }
        assertTrue(s.eventBus.isRegistered(s.syncScheduler))
        // Counted after startup, so the mark separates the requests made during startup from those
        // the sign-in causes.
        val mark = server.requests().size

        AppRig.signIn()

        AppRig.awaitRequests(mark, fullSync)
    }

    @Test
    fun comingToTheForegroundWithAUserLoggedInRunsThePeriodicSyncAgain() {
        // A plain Activity gives the app a foreground; pausing and stopping it, then starting it
        // again, is the move to the background and back.
        val app = Robolectric.buildActivity(Activity::class.java).setup()
        var mark = server.requests().size
        AppRig.signIn()
        AppRig.awaitRequests(mark, fullSync)
        // Stopped only after the first full sync, so the foreground sync is not mixed with the
        // sign-in's.
        app.pause().stop()
        // Past the half interval after which a target counts as due again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(8))
        // Taken after the clock jump, so only requests from app.start() follow the mark.
        mark = server.requests().size

        app.start()

        // The two modified-headers requests are filtered out, which leaves ten of the twelve
        // entries to expect.
        AppRig.awaitRequests(mark, fullSync.filter { "headers" !in it })
    }
}
