/*
 * Checks the Nyon module's wiring at app start and its first settings sync after sign-in, on SDK
 * 35 and with only AppRig's setup. The test looks up the screen and the handler registered under
 * BUI_27X and confirms the controller is registered on the event bus. It then signs in, waits for
 * the settings request at the backend and for a SettingsResponseEvent, and reads the persisted
 * user settings through a fresh SyncDataStore.
 */
package com.bosch.ebike.app.nyon

import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.model.AppRig.await
import com.bosch.ebike.app.nyon.deviceadd.DeviceAddStrings
import com.bosch.ebike.app.nyon.storage.PersisterDatabaseHelper
import com.bosch.ebike.app.nyon.storage.SyncDataStore
import com.bosch.ebike.app.nyon.sync.events.SettingsResponseEvent
import com.bosch.ebike.app.nyon.ui.NyonDevicePlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class NyonStartTest {
    @Before
    fun setUp() = AppRig.setUp()

    @After
    fun tearDown() = AppRig.tearDown()

    @Test
    fun startRegistersTheNyonDisplayAndALoginSyncsItsSettingsFromTheBackend() {
        val services = AppRig.services
        assertTrue(services.getDeviceScreen("BUI_27X") is NyonDevicePlugin)
        assertTrue(services.getDeviceHandler("BUI_27X") is DeviceAddStrings)
        assertTrue(services.eventBus.isRegistered(NyonManager.getInstance().nyonController))
        val events = AppRig.events()
        // Requests logged before the sign-in are skipped by awaitRequests.
        val mark = AppRig.server.requests().size

        val user = AppRig.signIn()

        AppRig.awaitRequests(mark, listOf("GET app/settings_bui27x"))
        await("the saved settings") { events.of<SettingsResponseEvent>().isNotEmpty() }
        // A new SyncDataStore over its own PersisterDatabaseHelper reads what the sync persisted.
        val stored = SyncDataStore(PersisterDatabaseHelper(AppRig.context), services.eventBus).userSettings
        assertEquals(user.userId, stored.userId)
        assertEquals("en", stored.language)
        // The stored user settings must belong to the signed-in user, with language en and fitness
        // data not allowed.
        assertEquals(0, stored.fitnessDataAllowed)
    }
}
