// Stands in for the backend's key-exchange service behind POST handshake/step1 and handshake/step2.
package com.bosch.ebike.stubs.display

import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep1RequestProtos.KeyExchangeStep1Request
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep1ResponseProtos.KeyExchangeStep1Response
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep2RequestProtos.KeyExchangeStep2Request
import com.bosch.ebike.app.bss.keyestablishment.protobuf.KeyExchangeStep2ResponseProtos.KeyExchangeStep2Response
import com.google.protobuf.ByteString
import java.security.KeyPair
import java.security.PublicKey
import java.security.SecureRandom

/**
 * Step 1 checks the display's certificate and its signature over D-H B and the app's entity id,
 * and answers with the backend certificate, D-H A and a signature over A and B. Step 2 checks the
 * display's signature over A and the entity id, then issues a fresh pre-shared key: sealed for the
 * display with the D-H secret, and in clear for the app (over TLS in the field).
 */
class HandshakeService {
    private class Session(val deviceKey: PublicKey, val entity: ByteArray, val dh: KeyPair, val dhB: ByteArray)

    private val backendKey = Pki.newKeyPair()
    private val certificate = Pki.certificate("BACKEND".toByteArray(), backendKey.public)
    private val sessions = HashMap<String, Session>()
    private val random = SecureRandom()
    /** Pre-shared keys issued so far, newest last. */
    val issuedKeys = mutableListOf<ByteArray>()

    /** The answer body, or null when the request is refused (HTTP 400). */
    @Synchronized
    fun answer(step: String, body: ByteArray): ByteArray? = try {
        when (step) {
            "step1" -> step1(KeyExchangeStep1Request.parseFrom(body))
            "step2" -> step2(KeyExchangeStep2Request.parseFrom(body))
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    private fun step1(request: KeyExchangeStep1Request): ByteArray? {
        val deviceKey = Pki.certifiedKey(request.deviceCertificate.toByteArray()) ?: return null
        val dhB = request.dhPublicB.toByteArray()
        val entity = request.entity.toByteArray()
        if (!Pki.verify(deviceKey, request.signature.toByteArray(), dhB, entity)) return null
        val dh = Pki.newKeyPair()
        val dhA = dh.public.encoded
        sessions[dhA.contentToString()] = Session(deviceKey, entity, dh, dhB)
        return KeyExchangeStep1Response.newBuilder()
            .setServerCertificate(ByteString.copyFrom(certificate))
            .setDhPublicA(ByteString.copyFrom(dhA))
            .setSignature(ByteString.copyFrom(Pki.sign(backendKey.private, dhA, dhB)))
            .build().toByteArray()
    }

    private fun step2(request: KeyExchangeStep2Request): ByteArray? {
        val dhA = request.dhPublicA.toByteArray()
        val session = sessions.remove(dhA.contentToString()) ?: return null
        if (!Pki.verify(session.deviceKey, request.signature.toByteArray(), dhA, session.entity)) return null
        val transportKey = Pki.agree(session.dh.private, session.dhB) ?: return null
        val preSharedKey = ByteArray(32).also { random.nextBytes(it) }
        val sealed = Pki.seal(transportKey, preSharedKey)
        issuedKeys += preSharedKey
        return KeyExchangeStep2Response.newBuilder()
            .setChachaEncrypted(ByteString.copyFrom(sealed, 0, preSharedKey.size))
            .setChachaMac(ByteString.copyFrom(sealed, preSharedKey.size, sealed.size - preSharedKey.size))
            .setBleKey(ByteString.copyFrom(preSharedKey))
            .build().toByteArray()
    }
}
