// Stands in for the display's side of the BSS key exchange (certificate path through the backend, and the pre-shared-key path).
package com.bosch.ebike.stubs.display

import com.bosch.ebike.app.bss.SecurityKey
import com.bosch.ebike.app.bss.keyestablishment.EntityId
import com.bosch.ebike.app.bss.keyestablishment.KeyExchangeManager
import com.bosch.ebike.app.bss.messageprotection.CounterMessageCipher
import com.bosch.ebike.app.bss.protocol.BssCommunicationChannel
import com.bosch.ebike.app.bss.simplemessageprotocol.ErrorCode
import com.bosch.ebike.app.bss.simplemessageprotocol.MessageType
import com.bosch.ebike.app.bss.simplemessageprotocol.SimpleMessage
import com.bosch.ebike.app.bss.simplemessageprotocol.SimpleMessageHandler
import com.bosch.ebike.app.bss.simplemessageprotocol.SimpleMessageSender
import com.bosch.ebike.app.common.ble.McspMetaData
import java.security.KeyPair
import java.security.PublicKey
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Messages go through the app's own BSS framing ([SimpleMessageHandler]) as a peer would. The MAC
 * and key derivations are the app's public helpers in [KeyExchangeManager]'s companion, so both
 * ends compute the same values. When the session key is agreed the display starts its MCSP stack.
 */
class DisplayKeyExchange(private val display: BleDisplay, channel: BssCommunicationChannel) : SimpleMessageSender.Listener {
    private val messages = SimpleMessageHandler(channel, this)
    private val random = SecureRandom()
    private val deviceKey = Pki.newKeyPair()
    private val certificate = Pki.certificate(display.deviceId, deviceKey.public)

    /** Test knobs: send a wrong MAC on the pre-shared-key path, or never answer. */
    @Volatile var corruptMac = false
    @Volatile var silent = false

    /** The message types exchanged, "<" received and ">" sent, for diagnostics. */
    val trace = CopyOnWriteArrayList<String>()
    /** Error codes the app reported to the display. */
    val errorsReceived = mutableListOf<ErrorCode?>()
    /** The session key in the display's orientation (its send IV is the app's receive IV). */
    @Volatile var sessionKey: SecurityKey? = null
        private set

    private var entity = ByteArray(0)
    private var dh: KeyPair? = null
    private var backendKey: PublicKey? = null
    private var dhA = ByteArray(0)
    private var sealed = ByteArray(0)
    private var preSharedKey: ByteArray? = null
    private var nonce = ByteArray(0)

    @Synchronized
    override fun onMessage(message: SimpleMessage) {
        val payload = message.payload
        trace += "<${message.header.messageType}"
        when (message.header.messageType) {
            MessageType.APP_ENTITY_ID -> if (!silent) start(payload)
            MessageType.BACKEND_CERTIFICATE -> backendKey = Pki.certifiedKey(payload)
            MessageType.BACKEND_DH_PARAM_A -> dhA = payload
            MessageType.BACKEND_SIGNATURE -> {
                val key = backendKey
                val dhB = dh?.public?.encoded
                if (key == null || dhB == null || !Pki.verify(key, payload, dhA, dhB)) {
                    send(MessageType.ERROR, ErrorCode.VERIFICATION_ERROR.toPayload())
                } else {
                    send(MessageType.DEVICE_A_CONCAT_SIGNATURE, Pki.sign(deviceKey.private, dhA, entity))
                }
            }
            MessageType.BACKEND_ENCRYPTED_DATA -> sealed = payload
            MessageType.BACKEND_AUTHENTICATION_TAG -> {
                val transportKey = dh?.let { Pki.agree(it.private, dhA) }
                val key = transportKey?.let { Pki.open(it, sealed + payload) }
                if (key == null) {
                    send(MessageType.ERROR, ErrorCode.CRYPTOGRAPHY_ERROR.toPayload())
                } else {
                    display.sharedKeys[entity.contentToString()] = key
                    preSharedKey = key
                    sendNonceAndMac()
                }
            }
            MessageType.APP_NONCE_AND_MAC -> confirm(payload)
            MessageType.ECHO_REQUEST -> send(MessageType.ECHO_RESPONSE, payload)
            MessageType.ERROR -> errorsReceived += ErrorCode.fromPayload(payload)
            else -> send(MessageType.ERROR, ErrorCode.STATE_ERROR.toPayload())
        }
    }

    private fun start(entityId: ByteArray) {
        entity = entityId
        val known = display.sharedKeys[entity.contentToString()]
        preSharedKey = known
        if (known != null) {
            send(MessageType.DEVICE_ID, display.deviceId)
            sendNonceAndMac()
        } else {
            val keys = Pki.newKeyPair().also { dh = it }
            send(MessageType.DEVICE_CERTIFICATE, certificate)
            send(MessageType.DEVICE_DH_PARAM_B, keys.public.encoded)
            send(MessageType.DEVICE_B_SIGNATURE, Pki.sign(deviceKey.private, keys.public.encoded, entity))
        }
    }

    private fun sendNonceAndMac() {
        nonce = ByteArray(12).also { random.nextBytes(it) }
        val keys = KeyExchangeManager.deriveSessionKeys(preSharedKey!!, nonce)
        val mac = KeyExchangeManager.computeMac(key = keys.macKeyB, nonceDevice = nonce, deviceId = display.deviceId,
            appEntityId = EntityId(entity))
        if (corruptMac) mac[0] = (mac[0].toInt() xor 1).toByte()
        send(MessageType.DEVICE_NONCE_AND_MAC, nonce + mac)
    }

    private fun confirm(payload: ByteArray) {
        val psk = preSharedKey
        if (psk == null || payload.size != 28) {
            send(MessageType.ERROR, ErrorCode.UNKNOWN_VALUE.toPayload())
            return
        }
        val appNonce = payload.copyOfRange(0, 12)
        val appKeys = KeyExchangeManager.deriveSessionKeys(psk, appNonce)
        val expected = KeyExchangeManager.computeMac(appKeys.macKeyB, appNonce, nonce, display.deviceId, EntityId(entity))
        if (!expected.contentEquals(payload.copyOfRange(12, 28))) {
            send(MessageType.ERROR, ErrorCode.KEY_CONFIRMATION_FAILED.toPayload())
            return
        }
        val deviceKeys = KeyExchangeManager.deriveSessionKeys(psk, nonce)
        val appKey = KeyExchangeManager.deriveSecurityKey(deviceKeys.sessionPRKey, appKeys.sessionPRKey)
        val key = SecurityKey(appKey.securityKey, ivReceive = appKey.ivSend, ivSend = appKey.ivReceive)
        sessionKey = key
        display.startMcsp(DisplayCoap(display, CounterMessageCipher(key), McspMetaData(display.mcspVersion, display.mcspMtu)))
        send(MessageType.DEVICE_SESSION_COMPLETE, ByteArray(0))
    }

    private fun send(type: MessageType, payload: ByteArray) {
        trace += ">$type"
        messages.send(SimpleMessage(messageType = type, payload = payload)) {}
    }
}
