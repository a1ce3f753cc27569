/*
 * Tests the key exchange between the app and a BleDisplay. setUp signs in and adds a
 * ConnectionListener that records every ConnectionInfo from onConnected. On the certificate path,
 * the backend handshake issues a key that the display stores in sharedKeys; the app receives the
 * same key, encrypted, in ConnectionInfo. connectEncrypted reuses that key without a new backend
 * issue, and echo confirms that MCSP traffic works under the agreed session key. The failure tests
 * corrupt the display's MAC or silence it, then check the error code the display received and the
 * CONNECT, DISCONNECT, CONNECT service actions.
 */
package com.bosch.ebike.app.common.communication

import com.bosch.ebike.app.bss.keyestablishment.EntityId
import com.bosch.ebike.app.bss.simplemessageprotocol.ErrorCode
import com.bosch.ebike.app.common.communication.BoschBleCommunicationManager.ConnectionListener
import com.bosch.ebike.app.common.communication.coap.CoapRequests
import com.bosch.ebike.app.common.communication.coap.CoapResult
import com.bosch.ebike.app.common.util.KeyStoreRsaCipher
import com.bosch.ebike.app.common.util.Util
import com.bosch.ebike.stubs.display.BleDisplay
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class KeyExchangeTest {
    private val rig = DisplayRig()
    private val display = BleDisplay().attach()
    /**
     * Filled by the listener added in setUp; the certificate tests expect exactly one entry per
     * connect.
     */
    private val connections = CopyOnWriteArrayList<ConnectionListener.ConnectionInfo>()

    @Before
    fun setUp() {
        rig.signIn()
        rig.manager.addListener(object : ConnectionListener {
            override fun onConnected(tag: String, connectionInfo: ConnectionListener.ConnectionInfo) {
                connections += connectionInfo
            }

            override fun onEstablishingChanged(tag: String) {}
            override fun onDisconnected(tag: String, bluetoothAddress: String) {}
        })
    }

    @After
    fun tearDown() = rig.close()

    /** A CoAP echo over the app's MCSP stack, which the display can only answer under the agreed key. */
    private fun echo(text: String): String? =
        (rig.send(display, CoapRequests().createEchoRequest(text.toByteArray())) as? CoapResult.Success)?.response?.payload?.let { String(it) }

    private fun connectWithCertificate() {
        rig.manager.connect(display.address, rig.router(), "test")
        // The failure message shows the rig's states and service actions and the number of frames
        // the display sent, to tell where the exchange stopped.
        assertTrue("$rig, display sent ${display.sent.size}", rig.runUntil(15000) { rig.manager.isConnectedTo(display.address) })
    }

    @Test
    fun certificatePathThroughTheBackendEndsInTheSessionKeyMcspUses() {
        connectWithCertificate()

        // The last issued key belongs to this connect, and single() also requires that the display
        // holds exactly one shared key.
        val issued = DisplayRig.backend.handshake.issuedKeys.last()
        assertArrayEquals(issued, display.sharedKeys.values.single())
        assertNotNull(display.keyExchange.sessionKey)
        val info = connections.single()
        assertArrayEquals(display.deviceId, info.bssDeviceId)
        // The encrypted pre-shared key handed to listeners decrypts with the app's
        // KeyStoreRsaCipher to the very key the backend issued.
        assertArrayEquals(issued, KeyStoreRsaCipher(rig.app).decrypt(info.encryptedPreSharedKey))
        assertEquals("ping", echo("ping"))
    }

    @Test
    fun preSharedKeyPathReusesTheKeyOfTheFirstExchange() {
        connectWithCertificate()
        val info = connections.single()
        // Counted before reconnecting, so the assertion below proves the pre-shared path asked the
        // backend for no new key.
        val issuedCount = DisplayRig.backend.handshake.issuedKeys.size
        val firstKey = display.keyExchange.sessionKey
        rig.manager.disconnect()

        rig.manager.connectEncrypted(display.address, info.encryptedPreSharedKey, info.bssDeviceId, rig.router(), "test")

        assertTrue(rig.runUntil(15000) { rig.manager.isConnectedTo(display.address) })
        assertEquals("$rig ${display.keyExchange.trace}", issuedCount, DisplayRig.backend.handshake.issuedKeys.size)
        // The same pre-shared key still yields a different session key on the second exchange.
        assertFalse(firstKey!!.securityKey.contentEquals(display.keyExchange.sessionKey!!.securityKey))
        assertEquals("pong", echo("pong"))
    }

    @Test
    fun aWrongDeviceMacFailsTheKeyExchange() {
        // A 32-byte key holding the bytes 0 through 31, placed on both sides without the backend.
        val preSharedKey = ByteArray(32) { it.toByte() }
        val entity = EntityId(Util.getAndroidDeviceId(rig.app), rig.services.userManager.currentUser.userId)
        // The display looks keys up by the contentToString of the EntityId built from this phone's
        // device id and the signed-in user id.
        display.sharedKeys[entity.toBytes().contentToString()] = preSharedKey
        // The display now sends a wrong MAC, and the app answers with UNEXPECTED_DATA.
        display.keyExchange.corruptMac = true

        rig.manager.connectEncrypted(display.address, KeyStoreRsaCipher(rig.app).encrypt(preSharedKey), display.deviceId,
            rig.router(), "test")

        assertTrue(rig.runUntil(10000) { display.keyExchange.errorsReceived.isNotEmpty() })
        assertEquals(ErrorCode.UNEXPECTED_DATA, display.keyExchange.errorsReceived.first())
        // take(3) checks the first three service actions: the failed connect, then a disconnect
        // and a new connect.
        assertTrue(rig.runUntil { rig.serviceActions.take(3) == listOf("CONNECT", "DISCONNECT", "CONNECT") })
        // No session key is set, because the exchange stopped at the bad MAC.
        assertNull(display.keyExchange.sessionKey)
        assertFalse(rig.manager.isConnectedTo(display.address))
    }

    @Test
    fun aSilentDisplayTimesTheKeyExchangeOut() {
        // The display stops answering the key exchange, so the app can only end it by its timeout.
        display.keyExchange.silent = true

        rig.manager.connect(display.address, rig.router(), "test")

        // The 40000 ms wait leaves room for the app's exchange timeout to pass before
        // TIMEOUT_ERROR reaches the display.
        assertTrue(rig.runUntil(40000) { display.keyExchange.errorsReceived.isNotEmpty() })
        assertEquals(ErrorCode.TIMEOUT_ERROR, display.keyExchange.errorsReceived.first())
        assertTrue(rig.runUntil { rig.serviceActions.take(3) == listOf("CONNECT", "DISCONNECT", "CONNECT") })
        assertFalse(rig.manager.isConnectedTo(display.address))
    }
}
