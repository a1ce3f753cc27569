// Stands in for the key infrastructure shared by the displays and the backend: a certificate authority, EC keys, signatures and the sealed key transport.
package com.bosch.ebike.stubs.display

import com.payneteasy.tlv.BerTag
import com.payneteasy.tlv.BerTlvBuilder
import com.payneteasy.tlv.BerTlvParser
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement

/**
 * Certificates are BER-TLV: 5F20 holder reference (what the app reads as the device id), 5F49 the
 * holder's EC P-256 public key (X.509 encoding), 5F37 the authority's ECDSA signature over both.
 * D-H values are EC P-256 public keys; the sealed pre-shared key is ChaCha20-Poly1305 under
 * SHA-256 of the D-H secret (a fresh key each exchange, so a zero nonce).
 */
object Pki {
    private val HOLDER = BerTag(0x5F, 0x20)
    private val KEY = BerTag(0x5F, 0x49)
    private val SIGNATURE = BerTag(0x5F, 0x37)
    private val authority: KeyPair = newKeyPair()

    fun newKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    fun sign(key: PrivateKey, vararg parts: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run { initSign(key); parts.forEach { update(it) }; sign() }

    fun verify(key: PublicKey, signature: ByteArray, vararg parts: ByteArray): Boolean = try {
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); parts.forEach { update(it) }; verify(signature) }
    } catch (e: Exception) {
        false
    }

    fun publicKey(encoded: ByteArray): PublicKey? = try {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded))
    } catch (e: Exception) {
        null
    }

    fun certificate(holder: ByteArray, key: PublicKey): ByteArray = BerTlvBuilder()
        .addBytes(HOLDER, holder)
        .addBytes(KEY, key.encoded)
        .addBytes(SIGNATURE, sign(authority.private, holder, key.encoded))
        .buildArray()

    /** The holder's key if the authority signed the certificate, else null. */
    fun certifiedKey(certificate: ByteArray): PublicKey? = try {
        val tlvs = BerTlvParser().parse(certificate)
        val holder = tlvs.find(HOLDER).bytesValue
        val key = tlvs.find(KEY).bytesValue
        if (verify(authority.public, tlvs.find(SIGNATURE).bytesValue, holder, key)) publicKey(key) else null
    } catch (e: RuntimeException) {
        null
    }

    /** SHA-256 of the ECDH secret of our private key and the peer's encoded public key. */
    fun agree(own: PrivateKey, peer: ByteArray): ByteArray? {
        val peerKey = publicKey(peer) ?: return null
        val agreement = KeyAgreement.getInstance("ECDH").apply { init(own); doPhase(peerKey, true) }
        return MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret())
    }

    /** Encrypted data followed by the 16-byte tag. */
    fun seal(key: ByteArray, data: ByteArray): ByteArray = aead(true, key, data)!!

    fun open(key: ByteArray, sealed: ByteArray): ByteArray? = aead(false, key, sealed)

    private fun aead(encrypt: Boolean, key: ByteArray, input: ByteArray): ByteArray? = try {
        val cipher = ChaCha20Poly1305()
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, ByteArray(12)))
        val out = ByteArray(cipher.getOutputSize(input.size))
        val n = cipher.processBytes(input, 0, input.size, out, 0)
        cipher.doFinal(out, n)
        out
    } catch (e: Exception) {
        null
    }
}
