/*
 * Robolectric tests of the device sync that settingsStore runs: what is reported to AppRig's
 * backend through the app's REST service is fetched with performSync(SYSTEM) and stored. Bikes and
 * batteries go to the database and displays go to the display store. updateBattery and
 * updateDevice then remove them locally and on the server. Each test first waits for the login's
 * device sync, marked by a ResetEvent, and then polls the database, the store and the recorded
 * events, since sync results arrive asynchronously. The last test restarts the application on the
 * same data and checks that the chosen display is selected again.
 */
package com.bosch.ebike.app.common.system

import com.bosch.ebike.app.EbikeApplication
import com.bosch.ebike.app.FreshProcess
import com.bosch.ebike.app.TestBackend
import com.bosch.ebike.app.bui330.BUI330Device
import com.bosch.ebike.app.bui330.Bui330Manager
import com.bosch.ebike.app.common.SyncType
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.model.AppRig.await
import com.bosch.ebike.app.common.rest.dto.BatteryPackDTO
import com.bosch.ebike.app.common.rest.dto.Bui3xxUpdate
import com.bosch.ebike.app.common.rest.dto.SystemSetDriveUnitUpdateDTO
import com.bosch.ebike.app.common.rest.dto.SystemSetWithBui3xxUpdateDTO
import com.bosch.ebike.app.common.system.event.BatteryDeletedEvent
import com.bosch.ebike.app.common.system.event.BatteryDeletionFailedEvent
import com.bosch.ebike.app.common.system.event.BikeEvent
import com.bosch.ebike.app.common.system.event.ResetEvent
import com.bosch.ebike.app.common.system.event.SelectedDeviceUpdatedEvent
import com.bosch.ebike.app.common.util.TokenStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DeviceSyncManagerTest {
    private val services = AppRig.services
    private val db get() = services.databaseHelper
    /**
     * settingsStore runs the device sync and the removals used here.
     */
    private val devices get() = services.settingsStore

    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    @Test
    fun bikesDisplaysAndBatteriesAreSyncedStoredAndRemoved() {
        val events = AppRig.events()
        val user = AppRig.signIn()
        await("the login's device sync") { events.of<ResetEvent>().isNotEmpty() }
        // A display reports its system (display, drive unit, two batteries) through the app's REST service.
        val system = SystemSetWithBui3xxUpdateDTO().apply {
            setBui(Bui3xxUpdate().setSerialNumber("KX-1001").setDeviceLineName("Kiox").setPartNumber("1270020")
                .setSoftwareVersion("1.6.0"))
            driveUnit = SystemSetDriveUnitUpdateDTO().setSerialNumber("DU-2001").setTypePartNumber("0275007042")
                .setMaxSpeedForUdam(25).setSoftwareVersion("3.1.0")
            setBatteryPacks(listOf(BatteryPackDTO().setSerialNumber("BAT-1").setTypePartNumber("0275007529"),
                BatteryPackDTO().setSerialNumber("BAT-2").setTypePartNumber("0275007529")))
        }
        assertTrue(services.restClient.appService.postSystemBui3xx(true, system).execute().isSuccessful)
        // Both are baselines: requestsSince(mark) and the ResetEvent count afterwards see only
        // what this sync does.
        val mark = AppRig.server.requests().size
        val resets = events.of<ResetEvent>().size

        devices.performSync(SyncType.SYSTEM)

        await("the stored bike and batteries") {
            // The bike is stored under its drive unit's serial number, as the only bike, next to
            // both batteries.
            db.allBikes.map { it.serialNumber } == listOf("DU-2001") && db.allBatteries.size == 2
        }
        assertEquals(25, db.getBikeBySerial("DU-2001").maxSpeedForUdam)
        assertEquals(setOf("BAT-1", "BAT-2"), db.allBatteries.map { it.serialNumber }.toSet())
        // Batteries are linked to the drive unit they were reported with.
        assertEquals("DU-2001", db.allBatteries.first().driveUnitSerialNumber)
        // The displays were fetched and handed to the display handlers, then the selection re-run.
        await("the display sync") { events.of<ResetEvent>().size > resets }
        assertTrue(AppRig.requestsSince(mark).contains("GET app/devices/buis"))

        // updateBattery is the call that removes a battery: afterwards only BAT-2 is left, both in
        // the database and on the server.
        devices.updateBattery(db.allBatteries.single { it.serialNumber == "BAT-1" })
        await("the battery removal") { events.of<BatteryDeletedEvent>().isNotEmpty() }
        assertEquals(listOf("BAT-2"), db.allBatteries.map { it.serialNumber })
        assertEquals(listOf("BAT-2"), AppRig.server.user(user.email).batteries().map { it["serial_number"].asString })

        // updateDevice on the bike removes it in the same way, from the database and from the
        // server's drive units.
        devices.updateDevice(db.getBikeBySerial("DU-2001"))
        await("the bike removal") { events.of<BikeEvent>().isNotEmpty() }
        assertTrue(db.allBikes.isEmpty())
        assertTrue(AppRig.server.user(user.email).driveUnits().isEmpty())
    }

    @Test
    fun aBatteryTheBackendDoesNotKnowStaysStoredWhenItsRemovalFails() {
        val events = AppRig.events()
        AppRig.signIn()
        await("the login's device sync") { events.of<ResetEvent>().isNotEmpty() }
        // This battery is saved only on the device; the server has never had it.
        val battery = Battery("BAT-9", "0275007529", "2.0", null, "DU-9", null)
        db.saveBatteries(listOf(battery))

        devices.updateBattery(battery)

        // The server refuses the removal, and the failure event carries a battery equal to the one
        // passed in.
        await("the failed removal") { events.of<BatteryDeletionFailedEvent>().isNotEmpty() }
        assertEquals(battery, events.of<BatteryDeletionFailedEvent>().single().battery)
        // The battery stays in the database, so the local delete does not happen when the server
        // refuses.
        assertEquals(listOf(battery), db.allBatteries)
        assertTrue(events.of<BatteryDeletedEvent>().isEmpty())
    }

    /** The display's system as it reports it through the app's REST service. */
    private fun reportSystem(display: String, part: String, driveUnit: String) {
        val system = SystemSetWithBui3xxUpdateDTO().apply {
            setBui(Bui3xxUpdate().setSerialNumber(display).setDeviceLineName("Kiox").setPartNumber(part).setSoftwareVersion("1.6.0"))
            this.driveUnit = SystemSetDriveUnitUpdateDTO().setSerialNumber(driveUnit).setTypePartNumber("0275007042")
            // The system is reported with no batteries, so only the display and the drive unit
            // reach the server.
            setBatteryPacks(emptyList())
        }
        assertTrue(services.restClient.appService.postSystemBui3xx(true, system).execute().isSuccessful)
    }

    /**
     * Displays are read back from the display handler's own store, not from the database.
     */
    private fun storedDisplays(): List<BUI330Device> = Bui330Manager.getInstance().store.loadAll()

    @Test
    fun displaysTheBackendListsAreStoredByTheDisplayHandlerAndLinkedToTheirDriveUnit() {
        val events = AppRig.events()
        AppRig.signIn()
        await("the login's device sync") { events.of<ResetEvent>().isNotEmpty() }
        reportSystem("KX-1001", "1270020", "DU-2001")

        devices.performSync(SyncType.SYSTEM)

        // The wait ends only when exactly one display is stored and its owner is the drive unit it
        // was reported with.
        await("the stored display and its drive unit") { storedDisplays().singleOrNull()?.owner == "DU-2001" }
        val display = storedDisplays().single()
        // The fields are mapped this way: description holds the serial number, status the part
        // number, softwareVersion the device line name, summary the drive unit's type part number,
        // and deviceName "BUI_3XX".
        assertEquals("KX-1001", display.description)
        assertEquals("1270020", display.status)
        assertEquals("Kiox", display.softwareVersion)
        assertEquals("0275007042", display.summary)
        assertEquals("BUI_3XX", display.deviceName)
        // collectDevices lists this display as its only entry.
        assertEquals(listOf<BikeInfo>(display), services.settingsStore.collectDevices())
    }

    @Test
    fun theSelectedDisplayIsKeptAcrossARestart() {
        val events = AppRig.events()
        AppRig.signIn()
        await("the login's device sync") { events.of<ResetEvent>().isNotEmpty() }
        reportSystem("KX-1001", "1270020", "DU-2001")
        // The two displays each report their own drive unit.
        reportSystem("KX-1002", "1270020", "DU-2002")
        devices.performSync(SyncType.SYSTEM)
        await("both displays") { storedDisplays().size == 2 }
        // Neither display has a Bluetooth address yet, so the selection falls back to the first one.
        await("the first selection") { services.systemManager.selectedDevice?.description == "KX-1001" }
        services.systemManager.setSelectedDevice(storedDisplays().single { it.description == "KX-1002" })
        // The old instance is kept so the test can show later that the restart created a new one.
        val oldSelector = services.systemManager

        // A new process: the Application starts again on the same databases and preferences. The old
        // process's subscribers end with it, and so do the deliveries its main thread still had queued.
        TestBackend.clearEventBus()
        FreshProcess().onSetupApplicationState()
        // The static cached token is cleared so that the restarted app reads its token from
        // storage, as a new process would.
        TokenStore::class.java.getDeclaredField("cachedToken").apply { isAccessible = true }.set(null, null)
        (AppRig.context as EbikeApplication).onCreate()
        // A new recorder means only the restarted app's events count.
        val restarted = AppRig.events()
        // As the start screens do: the selection is worked out again from the stored devices.
        services.systemManager.getNewDevice()

        await("the restored selection") { restarted.of<SelectedDeviceUpdatedEvent>().isNotEmpty() }
        // The selection comes back on a new instance, as the second display, still stored as a
        // BUI330Device.
        assertNotSame(oldSelector, services.systemManager)
        assertEquals("KX-1002", services.systemManager.selectedDevice.description)
        assertTrue(services.systemManager.selectedDevice is BUI330Device)
    }
}
