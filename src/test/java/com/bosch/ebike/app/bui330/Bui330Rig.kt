package com.bosch.ebike.app.bui330

import android.location.LocationManager
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata.FirmwareUpdateState
import com.bosch.ebike.app.common.communication.DisplayRig
import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory
import com.bosch.ebike.app.common.communication.coap.CoapResult
import com.bosch.ebike.app.common.model.AppRig
import com.bosch.ebike.app.common.system.BikeInfo
import com.bosch.ebike.app.common.system.BikeManager
import com.bosch.ebike.app.common.system.event.CommunicationState
import com.bosch.ebike.stubs.display.BleDisplay
import org.eclipse.californium.core.coap.Response
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** A display paired through the display module as the add-device screen pairs it, with its firmware on the update server. */
class Bui330Rig {
    val rig = DisplayRig()
    val display = BleDisplay().attach()
    val events = AppRig.events()
    val module: Bui330Manager get() = Bui330Manager.getInstance()
    /**
     * Adding it / 256 shifts each 256-byte block, so blocks differ and a chunk in the wrong place
     * changes the bytes.
     */
    val firmware = ByteArray(4000) { (it * 7 + it / 256).toByte() }

    /**
     * Signs in and pairs the display: the module scans for its component type, the found display is
     * paired (and registered with the backend, which gives its rollout token), stored, selected and
     * synced.
     */
    fun pair() {
        rig.signIn()
        val handler = module.handler
        // Clears any selection an earlier pairing left, so the wait below sees only this display.
        handler.reset()
        display.advertise()
        assertTrue(rig.runUntil(10000) { handler.selectedItems.isNotEmpty() })
        handler.setEnabled(false)
        @Suppress("UNCHECKED_CAST")
        (handler as BikeManager<BikeInfo>).addItem(handler.selectedItems.single())
        // Pairing is done only when the backend has issued the rollout token and the link is
        // ESTABLISHED; the rig state is printed on timeout.
        assertTrue("$rig", rig.runUntil(20000) {
            selected()?.rolloutSecurityToken != null && rig.services.systemManager.communicationState == CommunicationState.ESTABLISHED
        })
    }

    fun selected() = rig.services.systemManager.selectedDevice as? BUI330Device

    fun metadata() = module.storeReader.findBySerialNumber(display.serialNumber)

    /** Offers [firmware] as [version] to the display on the update server. */
    fun offer(version: String = "2.1.0.7", md5: String? = null, minAppVersion: String? = null) =
        DisplayRig.backend.assignFirmware(display.serialNumber, version, firmware, md5, minAppVersion)

    fun awaitState(state: FirmwareUpdateState) =
        assertTrue("${metadata()}", rig.runUntil(15000) { metadata()?.state == state })

    /** The display's CoAP request to the app; the app's answer. */
    fun ask(path: String, payload: ByteArray): Response {
        val answer = display.coap!!.request(CoapMessageFactory.getInstance().createPostRequest(path, payload))
        assertTrue(rig.runUntil(10000) { answer.isDone })
        // Any result other than Success throws ClassCastException and fails the test.
        return (answer.get() as CoapResult.Success).response
    }

    fun received(path: String) = display.coap!!.received.filter { it.options.uriPathString == path }

    /** Android creates the tracking service for the app's bind and hands its binder back; the phone's location is on. */
    fun trackingServiceOnBind() {
        val locations = shadowOf(rig.app.getSystemService(LocationManager::class.java))
        // Location and both providers are switched on, as on a phone whose location is on.
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        AppRig.trackingServiceOnBind()
    }

    /** Closes the rig; the display's firmware is withdrawn from the run's one update server, so no later test is offered it. */
    fun close() {
        // The update server is shared across the run, so the firmware is withdrawn before the rig
        // closes.
        DisplayRig.backend.withdrawFirmware(display.serialNumber)
        rig.close()
    }
}
