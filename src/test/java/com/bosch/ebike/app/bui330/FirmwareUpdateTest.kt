/*
 * Robolectric tests of the BUI 330 display's firmware update check against the stub backend. Each
 * test offers firmware on the backend, pairs the rig's display, and then looks at four things: the
 * requests the update server received, the stored update metadata, the posted events and the
 * download folder. A test records the size of the request log before it acts, so later checks look
 * only at requests made after that mark. alarmTwelveHoursLater moves the test clock past the check
 * interval and fires the scheduled alarm, so a second check runs against a changed offer.
 */
package com.bosch.ebike.app.bui330

import android.app.AlarmManager
import com.bosch.ebike.app.bui330.firmware.FirmwareDownloader
import com.bosch.ebike.app.bui330.firmware.event.FirmwareDownloadFailedEvent
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateBuiMetadataPair
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata.FirmwareUpdateState
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.communication.DisplayRig
import com.bosch.ebike.app.common.rest.ErrorCode
import com.bosch.ebike.app.common.rest.event.AppVersionOutdatedEvent
import com.bosch.ebike.app.common.system.event.ResetEvent
import com.bosch.ebike.app.common.util.PreferenceStorage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/** The update check reads the test clock, so the 12-hour alarm can find a check due. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.bosch.ebike.app.bui330.firmware.FirmwareUpdateManager"])
class FirmwareUpdateTest {
    private val bui = Bui330Rig()
    private val rig = bui.rig
    private val server = DisplayRig.backend
    private val serial = bui.display.serialNumber
    private val alarms get() = shadowOf(rig.app.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        // Moves the Robolectric clock forward by the real epoch milliseconds. Times stored by the
        // check then sit near the present, and the 12-hour step below lands past them on the same
        // clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()))
    }

    @After
    fun tearDown() = bui.close()

    /**
     * True when any request after index from is a GET of this display's deploymentBase path;
     * drop(from) skips requests logged before the mark.
     */
    private fun deploymentAsked(from: Int) = server.requests().drop(from).any { it.startsWith("GET /fota/default/controller/v1/$serial/deploymentBase/") }

    /** Twelve hours on, the update alarm goes off. */
    private fun alarmTwelveHoursLater() {
        // Waits up to 10 s for the check to schedule its alarm, then steps 12 h 1 min, one minute
        // past the interval, so the fired alarm finds a check due.
        assertTrue(rig.runUntil(10000) { alarms.peekNextScheduledAlarm() != null })
        ShadowSystemClock.advanceBy(Duration.ofHours(12).plusMinutes(1))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
    }

    @Test
    fun theCheckAsksTheUpdateServerForTheDisplaysFirmwareAndKeepsItFromAnAppTooOldForIt() {
        // 99.0 is above the app's version, which the check stores as outdated ("1.0" below).
        bui.offer(minAppVersion = "99.0")
        val mark = server.requests().size
        bui.pair()

        // This app version is marked outdated; the firmware is neither stored, downloaded nor offered.
        val asked = listOf("GET app/fota_url/bui330/public", "GET /fota/default", "PUT /fota/default/controller/v1/$serial/configData")
        assertTrue(rig.runUntil(15000) {
            bui.events.of<AppVersionOutdatedEvent>().isNotEmpty() && PreferenceStorage.getOutdatedVersion(rig.app) == "1.0" &&
                server.requests().drop(mark).containsAll(asked)
        })
        // The deployment base is still asked for even though the app is too old for what it
        // offers.
        assertTrue(deploymentAsked(mark))
        val report = server.user(rig.services.userManager.currentUser.email).buis().single()["fota_config_data"].asJsonObject
        assertEquals(serial, report["data"].asJsonObject["serial"].asString)
        // The display's own CoAP fetch gets null back, so nothing is offered to it.
        val offered = bui.display.coap!!.fetchFirmware(2000)
        assertTrue(rig.runUntil(10000) { offered.isDone })
        assertNull(offered.get())
        assertNull(bui.metadata())
        assertTrue(server.requests().drop(mark).none { it.contains("/artifacts/") })
        assertTrue(bui.events.of<FirmwareUpdateBuiMetadataPair>().isEmpty())

        // Firmware that this app version is new enough for is downloaded.
        bui.offer("2.1.0.8", minAppVersion = "1.0")
        alarmTwelveHoursLater()
        bui.awaitState(FirmwareUpdateState.DOWNLOAD_COMPLETE)
        assertEquals("2.1.0.8", bui.metadata()!!.firmwareVersion)
    }

    @Test
    fun theOfferedFileIsStoredWhenItsMd5MatchesAndRefusedWhenNot() {
        val folder = File(rig.app.filesDir, "Firmware_Downloads/$serial")
        // A hash that does not match the served bytes, so the download fails with MD5_HASH_ERROR
        // and no folder is left behind.
        bui.offer(md5 = "0123456789abcdef0123456789abcdef")
        bui.pair()

        assertTrue(rig.runUntil(15000) { bui.events.of<FirmwareDownloadFailedEvent>().isNotEmpty() })
        assertEquals(ErrorCode.MD5_HASH_ERROR, bui.events.of<FirmwareDownloadFailedEvent>().single().errorCode)
        assertEquals(FirmwareUpdateState.FAILED, bui.metadata()!!.state)
        assertFalse(folder.exists())

        bui.offer("2.1.0.8")
        alarmTwelveHoursLater()
        bui.awaitState(FirmwareUpdateState.DOWNLOAD_COMPLETE)
        // The stored file is named version, underscore, MD5 hash, inside the display's serial
        // folder.
        val file = File(folder, "2.1.0.8_${bui.metadata()!!.md5Hash}")
        assertArrayEquals(bui.firmware, file.readBytes())
        assertTrue(bui.metadata()!!.md5Hash.equals(FirmwareDownloader.calculateMd5(file), ignoreCase = true))

        // The next device sync stores the display again and keeps its downloaded update.
        val synced = bui.events.of<ResetEvent>().size
        // The sync posts another ResetEvent, and the count taken before it tells the new one
        // apart.
        rig.services.settingsStore.performSync(SyncType.SYSTEM)
        assertTrue(rig.runUntil(10000) { bui.events.of<ResetEvent>().size > synced })
        assertEquals(FirmwareUpdateState.DOWNLOAD_COMPLETE, bui.metadata()?.state)
    }

    @Test
    fun theTwelveHourAlarmRunsTheCheckWhichFindsFirmwareOfferedSinceTheLastOne() {
        val mark = server.requests().size
        bui.pair()
        // The first check asks the update server and is done once it stored when the display is due next.
        assertTrue(rig.runUntil(10000) {
            // Done only when all three hold: a non-zero next-check time is stored, the stored
            // display has an update pending, and GET /fota/default was asked.
            PreferenceStorage.getSyncTimeForBui(rig.app) != 0L && bui.module.store.loadAll().single().hasFirmwareUpdatePending() &&
                server.requests().drop(mark).contains("GET /fota/default")
        })
        val alarm = alarms.peekNextScheduledAlarm()!!
        // An RTC alarm repeating every 43,200,000 ms (12 h), first due at the stored next-check
        // time.
        assertEquals(listOf(AlarmManager.RTC, 12 * 3600_000L, PreferenceStorage.getSyncTimeForBui(rig.app)),
            listOf(alarm.type, alarm.interval, alarm.triggerAtTime))
        // With nothing offered yet, the first check stores no metadata and never asks for a
        // deployment.
        assertFalse(deploymentAsked(mark))
        assertNull(bui.metadata())

        bui.offer()
        alarmTwelveHoursLater()
        bui.awaitState(FirmwareUpdateState.DOWNLOAD_COMPLETE)
        assertTrue(deploymentAsked(mark))
    }
}
