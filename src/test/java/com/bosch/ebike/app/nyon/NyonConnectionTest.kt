package com.bosch.ebike.app.nyon

import android.content.Intent
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.system.event.CommunicationState
import com.bosch.ebike.app.common.system.event.DeviceCommunicationStateChangedEvent
import com.bosch.ebike.app.common.util.PreferenceStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NyonConnectionTest {
    @Before
    fun setUp() = NyonRig.setUp()

    @After
    fun tearDown() = NyonRig.tearDown()

    private fun AppRig.Events.states() = of<DeviceCommunicationStateChangedEvent>().map { it.communicationState }

    @Test
    fun theSelectedDisplayConnectsToTheAppsServerUntilTheNotificationsStopEndsIt() {
        val display = NyonRig.display()
        val events = AppRig.events()
        NyonRig.signedInWith(display)

        NyonRig.connect(display)
        NyonRig.await("the connected display") { events.states() == listOf(CommunicationState.ESTABLISHED) }
        assertTrue(NyonManager.getInstance().nyonController.getItemState(NyonManager.getInstance().nyonController.items.single())
            == CommunicationState.ESTABLISHED)

        // The stop action of the service's notification.
        AppRig.context.sendBroadcast(Intent("nyon.stop.bt"))
        NyonRig.await("the stopped link") { events.states() == listOf(CommunicationState.ESTABLISHED, CommunicationState.INACTIVE) }
        assertTrue(PreferenceStorage.isConnectBlocked(AppRig.context))
        assertEquals(CommunicationState.INACTIVE, NyonManager.getInstance().nyonController.getItemState(NyonManager.getInstance().nyonController.items.single()))
    }
}
