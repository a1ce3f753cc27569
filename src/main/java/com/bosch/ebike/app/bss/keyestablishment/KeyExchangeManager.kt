/*
 * Runs the app side of a key exchange with a device reached through a SimpleMessageSender, relays
 * parts of it to a backend through KeyExchangeApi, and reports a SecurityKey or a failure once to
 * a callback. Device messages, backend replies, backend failures, timeouts and advance calls all
 * pass through the synchronized executeTransition. It asks the current KeyExchangeState for its
 * successor and installs that state through updateState. States carry the data gathered so far and
 * call back into the manager to send messages or backend requests. Every real state change pushes
 * a 30-second timeout forward, and the companion derives keys with HKDF-SHA256 and MACs with
 * Poly1305.
 */
package com.bosch.ebike.app.bss.keyestablishment

import com.bosch.ebike.app.bss.SecurityKey
import com.bosch.ebike.app.bss.encoding.toHexString
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep1RequestProtos
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep1ResponseProtos
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep2RequestProtos
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep2ResponseProtos
import com.bosch.ebike.app.bss.logging.Logger
import com.bosch.ebike.app.bss.simplemessageprotocol.ErrorCode
import com.bosch.ebike.app.bss.simplemessageprotocol.MessageType
import com.bosch.ebike.app.bss.simplemessageprotocol.SimpleMessage
import com.bosch.ebike.app.bss.simplemessageprotocol.SimpleMessageSender
import com.google.protobuf.ByteString
import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.DerivationParameters
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.Poly1305
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.util.Arrays
import java.security.SecureRandom
import java.util.Date
import java.util.Random
import java.util.Timer
import java.util.TimerTask

/**
 * Registers itself as a listener when constructed. start may be called only once per instance,
 * because no state leads back to Idle. random supplies the 12-byte app nonce.
 */
class KeyExchangeManager(
    private val appEntityId: EntityId,
    private val channel: SimpleMessageSender,
    private val backendApi: KeyExchangeApi,
    private val random: Random = SecureRandom()
) : SimpleMessageSender.Listener {

    /**
     * Each handler returns the successor state, and returning this means no change. By default,
     * handleMessage answers echoes and turns ERROR or any other message type into exceptions. The
     * backend handlers and handleError throw IllegalStateException, handleTimeout throws
     * BuiTimeoutException, and advance goes to Finished. Subclasses override only the events they
     * expect.
     */
    sealed class KeyExchangeState {
        /**
         * Starting state, and the only one startWithSharedKey accepts. A device message here
         * reaches the base handler, which throws UnexpectedBuiMessageException for anything other
         * than an echo or ERROR.
         */
        object Idle : KeyExchangeState()

        /**
         * Reached after DEVICE_CERTIFICATE. It keeps the certificate until step 1 is sent to the
         * backend.
         */
        class AwaitingDhParamB(private val certificate: ByteArray) : KeyExchangeState() {
            override fun handleMessage(context: KeyExchangeManager, message: SimpleMessage): KeyExchangeState {
                return if (message.header.messageType == MessageType.DEVICE_DH_PARAM_B) {
                    Logger.debug(TAG, "Got device D-H params (pub_dh_b): ${Logger.redact(message.payload.toHexString())}")
                    // The raw payload is kept as pub_dh_b and later passed unchanged into the step
                    // 1 request.
                    AwaitingDeviceSignature(certificate, message.payload)
                } else {
                    super.handleMessage(context, message)
                }
            }
        }

        class AwaitingDeviceSignature(private val certificate: ByteArray, private val deviceDhParamB: ByteArray) : KeyExchangeState() {
            override fun handleMessage(context: KeyExchangeManager, message: SimpleMessage): KeyExchangeState {
                return if (message.header.messageType == MessageType.DEVICE_B_SIGNATURE) {
                    Logger.debug(TAG, "Got device signature (sign_b): ${Logger.redact(message.payload.toHexString())}")
                    // The certificate is parsed only at this point. If it has no holder reference,
                    // the exception maps to CRYPTOGRAPHY_ERROR and is reported to the device.
                    val deviceId = HolderReferenceParser(certificate).holderReference
                        ?: throw InvalidBuiCertException("Unable to parse device cert, no cert holder found")
                    val signature = message.payload
                    // The backend request goes out before the new state is returned. The reply
                    // comes back through onBackendStep1Response and is handled by whichever state
                    // is current at that moment.
                    context.sendStep1(certificate, deviceDhParamB, signature)
                    AwaitingBackendStep1(deviceId)
                } else {
                    super.handleMessage(context, message)
                }
            }
        }

        /**
         * Waits for the backend rather than the device. handleError rethrows, so executeTransition
         * maps backend failures such as NetworkException or BackendErrorReceivedException to
         * BACKEND_ERROR and tells the device. Device messages still go to the base handler.
         */
        class AwaitingBackendStep1(private val deviceId: ByteArray) : KeyExchangeState() {
            override fun handleError(context: KeyExchangeManager, exception: KeyExchangeException): Nothing {
                throw exception
            }

            override fun handleBackendStep1(context: KeyExchangeManager, backendCertificate: ByteArray, backendDhParamA: ByteArray, backendSignatureAB: ByteArray): KeyExchangeState {
                Logger.debug(TAG, "Got backend step1 response, backend cert: ${Logger.redact(backendCertificate.toHexString())}" +
                        ", backend D-H params (pub_dh_a): ${Logger.redact(backendDhParamA.toHexString())}" +
                        ", backend signature (sign_a_b): ${Logger.redact(backendSignatureAB.toHexString())}")
                // The three backend values are forwarded as separate messages in this order. Only
                // backendDhParamA is kept, because step 2 needs it.
                context.send(SimpleMessage(messageType = MessageType.BACKEND_CERTIFICATE, payload = backendCertificate))
                context.send(SimpleMessage(messageType = MessageType.BACKEND_DH_PARAM_A, payload = backendDhParamA))
                context.send(SimpleMessage(messageType = MessageType.BACKEND_SIGNATURE, payload = backendSignatureAB))
                return AwaitingDeviceConcatSignature(deviceId, backendDhParamA)
            }

            /**
             * Returning the same state makes updateState a no-op, so no new timeout is armed. The
             * wait then ends only when the backend answers or fails.
             */
            override fun handleTimeout(): KeyExchangeState {
                return this
            }
        }

        /**
         * Second backend wait. It behaves like AwaitingBackendStep1 for errors and timeouts.
         */
        class AwaitingBackendEncryptedData(private val deviceId: ByteArray) : KeyExchangeState() {
            override fun handleError(context: KeyExchangeManager, exception: KeyExchangeException): Nothing {
                throw exception
            }

            override fun handleBackendStep2(context: KeyExchangeManager, backendEncryptedData: ByteArray, backendMac: ByteArray, sharedKey: ByteArray): KeyExchangeState {
                Logger.debug(TAG, "Got backend encrypted data: ${Logger.redact(backendEncryptedData.toHexString())}" +
                        ", backend MAC: ${Logger.redact(backendMac.toHexString())}" +
                        ", shared key (pskKey): ${Logger.redact(sharedKey.toHexString())}")
                context.send(SimpleMessage(messageType = MessageType.BACKEND_ENCRYPTED_DATA, payload = backendEncryptedData))
                context.send(SimpleMessage(messageType = MessageType.BACKEND_AUTHENTICATION_TAG, payload = backendMac))
                // The backend-supplied key is paired with the device ID taken from the
                // certificate. The ID comparison in AwaitingDeviceNonceAndMac therefore matches on
                // this path.
                val preSharedKey = Pair(sharedKey, deviceId)
                return AwaitingDeviceNonceAndMac(deviceId, preSharedKey)
            }

            override fun handleTimeout(): KeyExchangeState {
                return this
            }
        }

        class AwaitingDeviceConcatSignature(private val deviceId: ByteArray, private val backendDhParamA: ByteArray) : KeyExchangeState() {
            override fun handleMessage(context: KeyExchangeManager, message: SimpleMessage): KeyExchangeState {
                return if (message.header.messageType == MessageType.DEVICE_A_CONCAT_SIGNATURE) {
                    Logger.debug(TAG, "Got device 'DeviceAconcatSignature' (pub_dh_a||entityID): ${Logger.redact(message.payload.toHexString())}")
                    // The device payload is forwarded as the step 2 signature, together with the
                    // stored backendDhParamA.
                    context.sendStep2(backendDhParamA, message.payload)
                    AwaitingBackendEncryptedData(deviceId)
                } else {
                    super.handleMessage(context, message)
                }
            }
        }

        /**
         * Branch point after APP_ENTITY_ID. DEVICE_CERTIFICATE starts the backend-assisted
         * exchange, while DEVICE_ID skips straight to the MAC handshake using preSharedKey.
         * preSharedKey is null for the no-key start and for re-entries after a key error.
         */
        class AwaitingDeviceInfo(private val preSharedKey: Pair<ByteArray, ByteArray>? = null) : KeyExchangeState() {
            override fun handleMessage(context: KeyExchangeManager, message: SimpleMessage): KeyExchangeState {
                return when (message.header.messageType) {
                    MessageType.DEVICE_CERTIFICATE -> {
                        Logger.debug(TAG, "Got device cert (app not known to BUI): ${Logger.redact(message.payload.toHexString())}")
                        AwaitingDhParamB(message.payload)
                    }
                    MessageType.DEVICE_ID -> {
                        Logger.debug(TAG, "Got device ID (app known to BUI): ${message.payload.toHexString()}")
                        AwaitingDeviceNonceAndMac(message.payload, preSharedKey)
                    }
                    else -> super.handleMessage(context, message)
                }
            }
        }

        /**
         * Checks the device MAC using a key derived from the pre-shared key and the device nonce.
         * It then answers with its own nonce and MAC and derives the SecurityKey. Both derivations
         * use the same pre-shared key and differ only in the nonce.
         */
        class AwaitingDeviceNonceAndMac(private val deviceId: ByteArray, private val preSharedKey: Pair<ByteArray, ByteArray>?) : KeyExchangeState() {
            override fun handleMessage(context: KeyExchangeManager, message: SimpleMessage): KeyExchangeState {
                if (message.header.messageType != MessageType.DEVICE_NONCE_AND_MAC) {
                    return super.handleMessage(context, message)
                }
                if (preSharedKey == null) {
                    Logger.debug(TAG, "No pre-shared key stored, signalling missing key to BUI")
                    // Reached after DEVICE_ID when start was called without a key, or when this
                    // state was re-entered from AwaitingDeviceInfo().
                    context.send(SimpleMessage(messageType = MessageType.ERROR, payload = ErrorCode.APP_SHARED_KEY_ERROR.toPayload()))
                    // The re-entered AwaitingDeviceInfo holds no key, so a repeated DEVICE_ID
                    // lands in this branch again. Only a certificate can move the exchange forward
                    // from there.
                    return AwaitingDeviceInfo()
                }
                val expectedDeviceId = preSharedKey.second
                // Compares the ID the device just sent with the ID stored alongside the key. A key
                // stored for another device is refused the same way as a missing one.
                if (!Arrays.areEqual(expectedDeviceId, deviceId)) {
                    Logger.debug(TAG, "Device ID does not match expected value: ${expectedDeviceId.toHexString()}")
                    context.send(SimpleMessage(messageType = MessageType.ERROR, payload = ErrorCode.APP_SHARED_KEY_ERROR.toPayload()))
                    return AwaitingDeviceInfo()
                }
                val sharedKey = preSharedKey.first
                Logger.debug(TAG, "Device ID match, using pre-shared key")
                val deviceNonce = extractDeviceNonce(message)
                // HKDF over the pre-shared key, salted with the device nonce, yields 48 bytes.
                // Bytes 0..31 become the device MAC key and bytes 32..47 the 16-byte session PR
                // key.
                val deviceKeys = KeyExchangeManager.deriveSessionKeys(sharedKey, deviceNonce)
                val deviceMacKey = deviceKeys.macKeyB
                val sessionPRKey = deviceKeys.sessionPRKey
                Logger.debug(TAG, "Device MAC key: ${Logger.redact(deviceMacKey.toHexString())}")
                Logger.debug(TAG, "Session PR key: ${Logger.redact(sessionPRKey.toHexString())}")
                // Throws ValidationFailedException on a mismatch, which executeTransition reports
                // to the device as UNEXPECTED_DATA. Nothing of the app's own reply has been sent
                // before this check.
                verifyDeviceMac(context.appEntityId, deviceMacKey, deviceNonce, extractDeviceMac(message))

                val appNonce = createAppNonce(context.random)
                // The same derivation with the fresh app nonce. Its first 32 bytes key the app MAC
                // and its last 16 bytes serve as the session salt.
                val appKeys = KeyExchangeManager.deriveSessionKeys(sharedKey, appNonce)
                val appMacKey = appKeys.macKeyB
                val sessionSalt = appKeys.sessionPRKey
                val appMac = computeAppMac(context.appEntityId, appNonce, deviceNonce, appMacKey, sessionSalt)
                // The payload is 12 nonce bytes followed by 16 MAC bytes, 28 in total, the same
                // layout as the device message.
                context.send(SimpleMessage(messageType = MessageType.APP_NONCE_AND_MAC, payload = appNonce + appMac))

                // Combines the device-side session PR key with the app-side salt, so the resulting
                // key depends on both nonces.
                val securityKey = KeyExchangeManager.deriveSecurityKey(sessionPRKey, sessionSalt)
                Logger.debug(TAG, "Security key successfully calculated")
                return AwaitingSessionComplete(securityKey, sharedKey, deviceId)
            }

            // The payload is a 12-byte device nonce followed by a 16-byte device MAC
            private fun extractDeviceNonce(message: SimpleMessage): ByteArray {
                // Each extractor checks the length itself, so a wrong-sized payload fails here
                // before any key is derived. Example: a 28-byte payload gives nonce bytes 0..11
                // here and MAC bytes 12..27 in extractDeviceMac.
                if (message.payload.size != 28) {
                    throw InvalidBuiMessageReceivedException("Message payload of wrong length")
                }
                val nonce = message.payload.copyOfRange(0, 12)
                Logger.debug(TAG, "Device nonce (nonce_b): ${Logger.redact(nonce.toHexString())}")
                return nonce
            }

            private fun extractDeviceMac(message: SimpleMessage): ByteArray {
                if (message.payload.size != 28) {
                    throw InvalidBuiMessageReceivedException("Message payload of wrong length")
                }
                val mac = message.payload.copyOfRange(12, message.payload.size)
                Logger.debug(TAG, "Device MAC (mac_b): ${Logger.redact(mac.toHexString())}")
                return mac
            }

            private fun verifyDeviceMac(appEntityId: EntityId, macKey: ByteArray, deviceNonce: ByteArray, receivedMac: ByteArray) {
                // nonceApp is left at its empty default, so the MAC covers nonce_b, then the
                // device ID, then the entity ID bytes. Arrays.areEqual compares the contents byte
                // by byte.
                val calculatedMac = KeyExchangeManager.computeMac(key = macKey, nonceDevice = deviceNonce, deviceId = deviceId, appEntityId = appEntityId)
                Logger.debug(TAG, "Calculated device MAC: ${Logger.redact(calculatedMac.toHexString())}")
                if (!Arrays.areEqual(receivedMac, calculatedMac)) {
                    throw ValidationFailedException("MAC mismatch, BUI not authorized")
                }
            }

            private fun createAppNonce(random: Random): ByteArray {
                val nonce = ByteArray(12)
                random.nextBytes(nonce)
                Logger.debug(TAG, "App nonce (nonce_a) randomized to: ${Logger.redact(nonce.toHexString())}")
                return nonce
            }

            private fun computeAppMac(appEntityId: EntityId, appNonce: ByteArray, deviceNonce: ByteArray, appMacKey: ByteArray, sessionSalt: ByteArray): ByteArray {
                Logger.debug(TAG, "App MAC key: ${Logger.redact(appMacKey.toHexString())}")
                Logger.debug(TAG, "Session salt: ${Logger.redact(sessionSalt.toHexString())}")
                // Unlike the device MAC, this one covers appNonce followed by deviceNonce, which
                // ties the reply to the nonce the device sent.
                val appMac = KeyExchangeManager.computeMac(appMacKey, appNonce, deviceNonce, deviceId, appEntityId)
                Logger.debug(TAG, "App MAC: ${Logger.redact(appMac.toHexString())}")
                return appMac
            }
        }

        /**
         * Holds the finished key until the device confirms with DEVICE_SESSION_COMPLETE. Until
         * then no result is delivered, and a timeout still fails the exchange.
         */
        class AwaitingSessionComplete(private val securityKey: SecurityKey, private val preSharedKey: ByteArray, private val deviceId: ByteArray) : KeyExchangeState() {
            override fun handleMessage(context: KeyExchangeManager, message: SimpleMessage): KeyExchangeState {
                return when (message.header.messageType) {
                    MessageType.DEVICE_SESSION_COMPLETE -> Completed(securityKey, preSharedKey, deviceId)
                    else -> super.handleMessage(context, message)
                }
            }
        }

        /**
         * Entered while an ERROR message to the device is in flight, and swallows all events. The
         * exchange fails with the stored exception when the send completes, through
         * unexpectedCompletion, or when the 30-second timeout fires first.
         */
        class ErrorSent(private val exception: KeyExchangeException) : KeyExchangeState() {
            override fun unexpectedCompletion(): KeyExchangeState {
                Logger.debug(TAG, "Error sent to BUI, failing key exchange")
                return Failed(exception)
            }

            override fun handleMessage(context: KeyExchangeManager, message: SimpleMessage): KeyExchangeState = this
            override fun handleBackendStep1(context: KeyExchangeManager, backendCertificate: ByteArray, backendDhParamA: ByteArray, backendSignatureAB: ByteArray): KeyExchangeState = this
            override fun handleBackendStep2(context: KeyExchangeManager, backendEncryptedData: ByteArray, backendMac: ByteArray, sharedKey: ByteArray): KeyExchangeState = this
            /**
             * Returning this means a backend failure arriving after the error does not replace the
             * stored exception.
             */
            override fun handleError(context: KeyExchangeManager, exception: KeyExchangeException): KeyExchangeState = this

            override fun handleTimeout(): KeyExchangeState {
                Logger.warn(TAG, "Sending error message to BUI took too long, failing key exchange")
                return Failed(exception)
            }
        }

        /**
         * A state that ignores every further event.
         */
        abstract class FinalState : KeyExchangeState() {
            /**
             * Because every handler returns this, updateState returns early. It neither rearms the
             * timer nor delivers a second result.
             */
            override fun handleMessage(context: KeyExchangeManager, message: SimpleMessage): KeyExchangeState = this
            override fun unexpectedCompletion(): KeyExchangeState = this
            override fun handleBackendStep1(context: KeyExchangeManager, backendCertificate: ByteArray, backendDhParamA: ByteArray, backendSignatureAB: ByteArray): KeyExchangeState = this
            override fun handleBackendStep2(context: KeyExchangeManager, backendEncryptedData: ByteArray, backendMac: ByteArray, sharedKey: ByteArray): KeyExchangeState = this
            override fun handleError(context: KeyExchangeManager, exception: KeyExchangeException): KeyExchangeState = this
            override fun handleTimeout(): KeyExchangeState = this
            /**
             * Overriding advance as well means Completed and Failed are never replaced by
             * Finished.
             */
            override fun advance(): KeyExchangeState = this
        }

        /**
         * Its arrays are handed to KeyExchangeResult.Success without copying. Zeroing in clearKey
         * therefore also reaches the array the callback received.
         */
        class Completed(val securityKey: SecurityKey, val preSharedKey: ByteArray, val deviceId: ByteArray) : FinalState()

        class Failed(val exception: KeyExchangeException) : FinalState()

        /**
         * Reached only through advance from a non-final state. updateState delivers no result for
         * it.
         */
        object Finished : FinalState()

        open fun handleMessage(context: KeyExchangeManager, message: SimpleMessage): KeyExchangeState {
            when (message.header.messageType) {
                MessageType.ERROR -> {
                    // ErrorCode.fromPayload returning null means the device sent an unreadable
                    // code, which is reported as UNEXPECTED_DATA rather than as the device's own
                    // error.
                    val error = ErrorCode.fromPayload(message.payload)
                    if (error == null) {
                        throw InvalidBuiMessageReceivedException("Invalid or missing error code")
                    } else {
                        throw BuiErrorReceivedException(error)
                    }
                }
                MessageType.ECHO_REQUEST -> {
                    Logger.info(TAG, "Got echo request, message: ${message.payload.toHexString()}")
                    // Echo requests are answered with the same payload, and the state stays
                    // unchanged.
                    context.send(SimpleMessage(messageType = MessageType.ECHO_RESPONSE, payload = message.payload))
                }
                MessageType.ECHO_RESPONSE -> Logger.info(TAG, "Got echo response, message: ${message.payload.toHexString()}")
                else -> throw UnexpectedBuiMessageException(message, this.toString())
            }

            return this
        }

        /**
         * ErrorSent turns this into Failed and final states ignore it. In every other state it
         * throws.
         */
        open fun unexpectedCompletion(): KeyExchangeState {
            throw IllegalStateException("Unexpected error completion in state $this")
        }

        open fun handleBackendStep1(context: KeyExchangeManager, backendCertificate: ByteArray, backendDhParamA: ByteArray, backendSignatureAB: ByteArray): KeyExchangeState {
            throw IllegalStateException("Unexpected backend response in state $this")
        }

        open fun handleBackendStep2(context: KeyExchangeManager, backendEncryptedData: ByteArray, backendMac: ByteArray, sharedKey: ByteArray): KeyExchangeState {
            throw IllegalStateException("Unexpected backend response in state $this")
        }

        open fun handleError(context: KeyExchangeManager, exception: KeyExchangeException): KeyExchangeState {
            throw IllegalStateException("Unexpected backend response in state $this")
        }

        /**
         * Any non-final state moves to Finished, which abandons an unfinished exchange without
         * delivering a result.
         */
        open fun advance(): KeyExchangeState {
            return Finished
        }

        /**
         * Used by the device-waiting states. BuiTimeoutException maps to TIMEOUT_ERROR, so the
         * device is told before the exchange fails.
         */
        open fun handleTimeout(): KeyExchangeState {
            Logger.warn(TAG, "BUI took too long to respond, timing out key exchange")
            throw BuiTimeoutException("Timeout waiting for BUI in state $this")
        }

        override fun toString(): String {
            // Supplies state names for logs and for UnexpectedBuiMessageException, for example
            // "AwaitingDhParamB".
            return this.javaClass.simpleName
        }

        companion object {
            protected val TAG: String = KeyExchangeManager.TAG
        }
    }

    /**
     * Written only by updateState.
     */
    var state: KeyExchangeState = KeyExchangeState.Idle
        private set

    /**
     * Set once by deliverResult; a second set throws.
     */
    private var result: KeyExchangeResult? = null
    private var resultCallback: ((KeyExchangeResult) -> Unit)? = null

    /**
     * At most one timer is pending at a time; null while none is scheduled.
     */
    private var timeoutTimer: Timer? = null
    /**
     * Deadline checked when the timer fires. Moving it later needs no new timer, because onTimeout
     * reschedules for the later deadline.
     */
    private var timeoutAt: Date? = null

    init {
        // Registered at construction, so device messages reach onMessage even before start. In
        // Idle they fail in the base handler.
        channel.addListener(this)
    }

    /**
     * Representation of the results of a key exchange operation.
     */
    sealed class KeyExchangeResult {
        class Success(val securityKey: SecurityKey, val preSharedKey: ByteArray, val deviceId: ByteArray): KeyExchangeResult() {
            override fun toString(): String {
                return "Success(securityKey=$securityKey, preSharedKey=${Logger.redact(preSharedKey.toHexString())}, deviceId=${deviceId.toHexString()})"
            }
        }

        data class Failure(private val exception: KeyExchangeException): KeyExchangeResult()
    }

    /**
     * Without a key, a DEVICE_ID reply leads to APP_SHARED_KEY_ERROR and back to
     * AwaitingDeviceInfo.
     */
    fun start(callback: ((KeyExchangeResult) -> Unit)?) {
        this.resultCallback = callback
        startWithSharedKey(null)
    }

    /**
     * The key is used only if the device answers with a DEVICE_ID whose bytes equal deviceId.
     */
    fun start(preSharedKey: ByteArray, deviceId: ByteArray, callback: ((KeyExchangeResult) -> Unit)?) {
        this.resultCallback = callback
        startWithSharedKey(Pair(preSharedKey, deviceId))
    }

    /**
     * Moves a non-final state to Finished, and has no effect once Completed or Failed.
     */
    fun advance() {
        executeTransition { state.advance() }
    }

    /**
     * Zeroes the pre-shared key in place. The Success result shares the array, so its preSharedKey
     * reads as zeros too. There is no effect before completion, and securityKey is left untouched.
     */
    fun clearKey() {
        val currentState = state
        if (currentState is KeyExchangeState.Completed) {
            currentState.preSharedKey.fill(0.toByte())
        }
    }

    private fun updateState(newState: KeyExchangeState) {
        // The same instance means no change: no log, no result and no timeout rearm. This is why
        // handlers that return this have no effect.
        if (state == newState) {
            return
        }
        Logger.debug(TAG, "Changing state $state -> $newState")
        state = newState

        // Results come only from entering Completed or Failed, and deliverResult refuses a second
        // one.
        when (newState) {
            is KeyExchangeState.Completed -> deliverResult(KeyExchangeResult.Success(newState.securityKey, newState.preSharedKey, newState.deviceId))
            is KeyExchangeState.Failed -> deliverResult(KeyExchangeResult.Failure(newState.exception))
            else -> {}
        }

        // Each change sets the deadline to now plus 30000 ms. Example: a change at 0 s arms the
        // timer for 30 s. Another change at 10 s moves the deadline to 40 s, so the timer firing
        // at 30 s reschedules for 40 s.
        timeoutAt = Date(Date().time + 30000)
        scheduleTimeout()
    }

    private fun deliverResult(result: KeyExchangeResult?) {
        if (this.result != null) {
            throw IllegalStateException("Result must not be set more than once")
        }
        if (result == null) {
            throw IllegalArgumentException("Missing result")
        }
        Logger.debug(TAG, "Result of key exchange: $result")

        this.result = result
        // The callback runs on whichever thread made the transition: device listener, backend
        // callback or timer thread.
        resultCallback?.invoke(result)
    }

    private fun startWithSharedKey(preSharedKey: Pair<ByteArray, ByteArray>?) {
        // Only Idle may start, so a second start on the same manager throws IllegalStateException.
        if (state is KeyExchangeState.Idle) {
            if (preSharedKey != null) {
                Logger.debug(TAG, "Starting key exchange (shared key known) for device with ID: ${preSharedKey.second.toHexString()}")
            } else {
                Logger.debug(TAG, "Starting key exchange, no shared key available")
            }
            // The device's reply, DEVICE_CERTIFICATE or DEVICE_ID, is handled by
            // AwaitingDeviceInfo.
            send(SimpleMessage(messageType = MessageType.APP_ENTITY_ID, payload = appEntityId.toBytes()))
            updateState(KeyExchangeState.AwaitingDeviceInfo(preSharedKey))
        } else {
            throw IllegalStateException("Illegal state: $state")
        }
    }

    /**
     * The completion callback is optional. executeTransition uses it to move to Failed once an
     * ERROR has gone out.
     */
    private fun send(message: SimpleMessage, callback: (() -> Unit)? = null) {
        channel.send(message) {
            Logger.verbose(TAG, "Message send complete")
            callback?.invoke()
        }
    }

    override fun onMessage(message: SimpleMessage) {
        // Entry point for every device message received on the channel.
        executeTransition { state.handleMessage(this, message) }
    }

    fun fail(exception: KeyExchangeException) {
        // Entry point for backend failures. Only the two backend-waiting states and ErrorSent
        // accept it without IllegalStateException.
        executeTransition { state.handleError(this, exception) }
    }

    private fun sendStep1(deviceCertificate: ByteArray, dhPublicB: ByteArray, signature: ByteArray) {
        Logger.debug(TAG, "Sending step1 data to backend (device cert, D-H params, and signature)")

        // The app entity ID is added so the backend receives it alongside the device certificate,
        // D-H value and signature.
        val step1Request = KeyExchangeStep1RequestProtos.KeyExchangeStep1Request.newBuilder()
            .setDeviceCertificate(ByteString.copyFrom(deviceCertificate))
            .setDhPublicB(ByteString.copyFrom(dhPublicB))
            .setSignature(ByteString.copyFrom(signature))
            .setEntity(ByteString.copyFrom(this.appEntityId.toBytes()))
            .build()
        this.backendApi.sendStep1(step1Request, object : BackendCallback<KeyExchangeStep1ResponseProtos.KeyExchangeStep1Response>() {
            override fun onSuccess(response: KeyExchangeStep1ResponseProtos.KeyExchangeStep1Response) {
                // Reply fields are copied out of the protobuf and fed back through
                // executeTransition.
                onBackendStep1Response(
                    response.serverCertificate.toByteArray(),
                    response.dhPublicA.toByteArray(),
                    response.signature.toByteArray()
                )
            }
        })
    }

    fun onBackendStep1Response(backendCertificate: ByteArray, backendDhParamA: ByteArray, backendSignatureAB: ByteArray) {
        // Runs handleBackendStep1 of the current state under the transition lock.
        executeTransition { state.handleBackendStep1(this, backendCertificate, backendDhParamA, backendSignatureAB) }
    }

    /**
     * deviceDhParamA receives the backend's pub_dh_a stored in AwaitingDeviceConcatSignature.
     */
    private fun sendStep2(deviceDhParamA: ByteArray, signature: ByteArray) {
        Logger.debug(TAG, "Sending step2 data to backend ('DeviceAconcatSignature')")
        val step2Request = KeyExchangeStep2RequestProtos.KeyExchangeStep2Request.newBuilder()
            .setDhPublicA(ByteString.copyFrom(deviceDhParamA))
            .setSignature(ByteString.copyFrom(signature))
            .build()

        backendApi.sendStep2(step2Request, object : BackendCallback<KeyExchangeStep2ResponseProtos.KeyExchangeStep2Response>() {
            override fun onSuccess(response: KeyExchangeStep2ResponseProtos.KeyExchangeStep2Response) {
                // bleKey becomes the shared key that is paired with the device ID for the MAC
                // handshake.
                onBackendStep2Response(
                    response.chachaEncrypted.toByteArray(),
                    response.chachaMac.toByteArray(),
                    response.bleKey.toByteArray()
                )
            }
        })
    }

    fun onBackendStep2Response(encryptedData: ByteArray, mac: ByteArray, sharedKey: ByteArray) {
        executeTransition { state.handleBackendStep2(this, encryptedData, mac, sharedKey) }
    }

    /**
     * Synchronized on the manager, so transitions from device messages, backend callbacks and the
     * timer thread run one at a time.
     */
    @Synchronized
    private fun executeTransition(transition: () -> KeyExchangeState) {
        try {
            updateState(transition())
        } catch (ex: KeyExchangeException) {
            Logger.errorWithThrowable(TAG, "Key exchange failed", ex)
            // A mapped exception is reported to the device before the exchange fails. Unmapped
            // exceptions fail it at once.
            val errorCode = errorCodeFor(ex)
            if (errorCode != null) {
                // ErrorSent is installed before sending, so events arriving during the send are
                // ignored. The send's completion then asks ErrorSent for Failed.
                updateState(KeyExchangeState.ErrorSent(ex))
                send(SimpleMessage(messageType = MessageType.ERROR, payload = errorCode.toPayload())) {
                    updateState(state.unexpectedCompletion())
                }
            } else {
                updateState(KeyExchangeState.Failed(ex))
            }
        }
    }

    private fun errorCodeFor(ex: KeyExchangeException): ErrorCode? {
        // Exception types not listed get null, so they skip the ERROR message.
        return when (ex) {
            is ValidationFailedException -> ErrorCode.UNEXPECTED_DATA
            is NetworkException -> ErrorCode.BACKEND_ERROR
            is UnexpectedBuiMessageException -> ErrorCode.STATE_ERROR
            is InvalidBuiMessageReceivedException -> ErrorCode.UNEXPECTED_DATA
            is BuiTimeoutException -> ErrorCode.TIMEOUT_ERROR
            is InvalidBuiCertException -> ErrorCode.CRYPTOGRAPHY_ERROR
            is BackendErrorReceivedException -> ErrorCode.BACKEND_ERROR
            is GenericSecurityException -> ErrorCode.CRYPTOGRAPHY_ERROR
            else -> null
        }
    }

    private fun scheduleTimeout() {
        val at = timeoutAt

        // Does nothing while a timer is pending, because that timer rechecks timeoutAt when it
        // fires.
        if (timeoutTimer == null && at != null) {
            // Each scheduling creates a new Timer with its own thread.
            val timer = Timer("Key exchange timeout timer")
            timer.schedule(object : TimerTask() {
                override fun run() {
                    onTimeout()
                }
            }, at)
            timeoutTimer = timer
        }
    }

    private fun onTimeout() {
        // Runs on the timer thread. Clearing timeoutTimer first lets scheduleTimeout create the
        // follow-up timer.
        timeoutTimer = null

        val at = timeoutAt
        if (at != null) {
            if (Date().before(at)) {
                // Not yet timed out, reschedule
                scheduleTimeout()
            } else {
                // Really timed out
                executeTransition { state.handleTimeout() }
            }
        }
    }

    /**
     * Inner class so that failures reach this manager's fail. Subclasses supply onSuccess.
     */
    private abstract inner class BackendCallback<T> : ResponseCallback<T> {
        override fun onFailure(throwable: Throwable) {
            // A transport failure becomes NetworkException, which maps to BACKEND_ERROR in the
            // backend-waiting states.
            fail(NetworkException(cause = throwable))
        }

        override fun onError(code: Int, httpStatusMessage: String) {
            // Refresh the stack trace to point at this call site
            val exception = BackendErrorReceivedException(code, httpStatusMessage)
            exception.fillInStackTrace()
            fail(exception)
        }
    }

    companion object {
        private val TAG = KeyExchangeManager::class.java.simpleName

        /**
         * 48 output bytes are split into a 32-byte MAC key and a 16-byte session PR key. HKDF
         * failures surface as BackendErrorReceivedException, which errorCodeFor maps to
         * BACKEND_ERROR.
         */
        fun deriveSessionKeys(preSharedKey: ByteArray, nonce: ByteArray): SessionPRKeyAndMacKey {
            try {
                val hkdfOut = hkdfExpand(preSharedKey, nonce, 48)
                val macKey = hkdfOut.copyOfRange(0, 32)
                val sessionPRKey = hkdfOut.copyOfRange(32, hkdfOut.size)

                return SessionPRKeyAndMacKey(macKey, sessionPRKey)
            } catch (ex: KeyExchangeError) {
                throw BackendErrorReceivedException("Failed to parse backend pre-shared key", ex)
            }
        }

        /**
         * The 56 bytes are split 32/12/12: bytes 0..31, 32..43 and 44..55 become the three
         * SecurityKey arguments in constructor order.
         */
        fun deriveSecurityKey(sessionPRKey: ByteArray, sessionSalt: ByteArray): SecurityKey {
            try {
                val hkdfOut = hkdfExpand(sessionPRKey, sessionSalt, 56)

                return SecurityKey(hkdfOut.copyOfRange(0, 32), hkdfOut.copyOfRange(32, 44), hkdfOut.copyOfRange(44, hkdfOut.size))
            } catch (ex: KeyExchangeError) {
                throw GenericSecurityException("Failed to calculate security key", ex)
            }
        }

        /**
         * Performs full HKDF, extract then expand, with SHA-256. inputKM is the input key
         * material, prk is passed as the salt, no info is given, and l bytes are produced. Any
         * exception becomes KeyExchangeError.
         */
        private fun hkdfExpand(inputKM: ByteArray, prk: ByteArray, l: Int): ByteArray {
            try {
                val algorithmParameters: DerivationParameters = HKDFParameters(inputKM, prk, null)
                val derivation = HKDFBytesGenerator(SHA256Digest())
                derivation.init(algorithmParameters)
                val out = ByteArray(l)
                derivation.generateBytes(out, 0, out.size)
                return out
            } catch (ex: Exception) {
                throw KeyExchangeError("Failed to calculate HKDF expansion", ex)
            }
        }

        fun computeMac(key: ByteArray, nonceApp: ByteArray = ByteArray(0), nonceDevice: ByteArray, deviceId: ByteArray, appEntityId: EntityId): ByteArray {
            // The concatenation order is nonceApp, nonceDevice, deviceId, then the entity bytes.
            // The device MAC leaves nonceApp empty, while the app MAC prepends its 12-byte nonce.
            val payload = nonceApp + nonceDevice + deviceId + appEntityId.toBytes()
            return poly1305Mac(key, payload)
        }

        /**
         * Poly1305 without a cipher needs a 32-byte key, which the HKDF split provides, and
         * produces a 16-byte tag.
         */
        private fun poly1305Mac(key: ByteArray, payload: ByteArray): ByteArray {
            try {
                val poly1305MAC = Poly1305()
                val macKey: CipherParameters = KeyParameter(key, 0, key.size)
                poly1305MAC.init(macKey)

                poly1305MAC.update(payload, 0, payload.size)
                val out = ByteArray(16)
                poly1305MAC.doFinal(out, 0)
                return out
            } catch (ex: Exception) {
                throw KeyExchangeError("Failed to calculate Poly1305/based MAC", ex)
            }
        }

        /**
         * Holds the 32-byte MAC key and the remaining 16 bytes of HKDF output for whichever nonce
         * was used.
         */
        data class SessionPRKeyAndMacKey(val macKeyB: ByteArray, val sessionPRKey: ByteArray)
    }
}
