package com.bosch.ebike.app.bui330

import android.view.View
import com.bosch.ebike.R
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata.FirmwareUpdateState
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.communication.DisplayRig
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.rest.dto.Bui3xxUpdate
import com.bosch.ebike.app.common.rest.dto.SystemSetDriveUnitUpdateDTO
import com.bosch.ebike.app.common.rest.dto.SystemSetWithBui3xxUpdateDTO
import com.bosch.ebike.app.ui.UiRig
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** The display module's parts of the tabs; a tall screen shows every feed card without scrolling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class DisplayScreensTest {
    /**
     * The rig is built for each test and closed in tearDown.
     */
    private val bui = Bui330Rig()
    private val rig = bui.rig

    @Before
    fun setUp() {
        // Frames only as the clock moves: My eBike's status icon blinks for as long as a display connects.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun tearDown() = bui.close()

    @Test
    fun withoutALicenceTheBikeOffersNoLockAndNoLockKeyGoesOut() {
        bui.pair()
        // The syncs that the sign-in and the pairing started end first: a drive unit list they
        // fetched before the report would remove the reported bike again.
        assertTrue(rig.runUntil(10000) { AppRig.settled() })
        // The display reports its bike (drive unit) to the backend; the app syncs it.
        val system = SystemSetWithBui3xxUpdateDTO().apply {
            // The bike as the display reports it; DU-2001 is the drive unit the synced bike is
            // stored under.
            setBui(Bui3xxUpdate().setSerialNumber(bui.display.serialNumber).setDeviceLineName("Kiox").setPartNumber("1270020").setSoftwareVersion("1.6.0"))
            driveUnit = SystemSetDriveUnitUpdateDTO().setSerialNumber("DU-2001").setTypePartNumber("0275007042")
            setBatteryPacks(emptyList())
        }
        // The report is posted straight to the backend; the app learns of it only through the
        // SYSTEM sync that follows.
        assertTrue(rig.services.restClient.appService.postSystemBui3xx(true, system).execute().isSuccessful)
        rig.services.settingsStore.performSync(SyncType.SYSTEM)
        // The bike list must be filled before launch, or the tab shows no bike to check.
        assertTrue(rig.runUntil(10000) { rig.services.databaseHelper.allBikes.isNotEmpty() })

        val launch = UiRig.launch().get()
        UiRig.tap(launch.findViewById<View>(R.id.my_ebike_menu_item)!!)
        // The bike item must be on screen first; otherwise a missing "Lock" would prove nothing.
        assertTrue(rig.runUntil(10000) { launch.findViewById<View>(R.id.bike_item_container)?.isShown == true })
        assertFalse(UiRig.texts(launch.window.decorView).contains("Lock"))
        assertFalse(rig.services.systemSync.isPremiumUnlocked)
        // Licences are fetched, but no service call is made and no disabler message reaches the
        // display.
        val requests = DisplayRig.backend.requests()
        assertTrue(requests.contains("GET app/purchase/licenses"))
        assertTrue(requests.none { it.startsWith("POST app/service/") })
        assertTrue(bui.received("v1/disabler_service").isEmpty())
    }

    @Test
    fun theFeedShowsTheFirmwareAvailableAndConnectYourDisplayCards() {
        bui.offer()
        bui.pair()
        bui.awaitState(FirmwareUpdateState.DOWNLOAD_COMPLETE)

        val launch = UiRig.launch().get()
        // Both cards must be present at once; the tall screen keeps them both laid out.
        assertTrue(rig.runUntil(10000) { UiRig.texts(launch.window.decorView).containsAll(listOf("Kiox software update available", "Connect your Kiox")) })
    }
}
