/*
 * Encrypts and decrypts messages with a CCM engine, building each nonce from a direction-specific
 * IV in the key and a running counter, so each direction keeps its own sequence. encrypt returns
 * the engine output followed by the low byte of the send counter. decrypt checks that trailing
 * byte against the expected receive counter, then rebuilds the same nonce and authenticated byte.
 * Each counter advances only after a successful call, so both peers must handle messages in the
 * same order.
 */
package com.bosch.ebike.app.bss.messageprotection

import com.bosch.ebike.app.bss.SecurityKey
import com.bosch.ebike.app.bss.encoding.xor

internal class CounterMessageCipher(
  private val key: SecurityKey,
  private var sendCounter: Int = 0,
  private var receiveCounter: Int = 0
) : MessageCipher {
  /**
   * The 16 extra bytes from the engine plus the one trailing counter byte.
   */
  override val blockSize: Int = 17

  @Throws(MessageProtectionSetupException::class)
  override fun encrypt(data: ByteArray): ByteArray {
    val engine = createEngine(
        nonce = buildNonce(key.ivSend, sendCounter),
        forEncryption = true,
        additionalAuthenticatedData = (sendCounter % 256).toByte()
    )
    // Holds the input plus the 16 extra bytes the engine emits; decrypt removes the same 16.
    val output = ByteArray(data.size + 16)
    try {
      engine.process(data, 0, data.size, output, 0)
    } catch (e: Exception) {
      throw MessageProtectionSetupException(e)
    }
    // The low byte of the send counter is appended so the receiver can check it
    val encrypted = output + (sendCounter % 256).toByte()
    // Not reached when processing throws, so a failed call leaves the counter unchanged.
    sendCounter++

    return encrypted
  }

  @Throws(MessageDecryptionFailedException::class)
  override fun decrypt(data: ByteArray): ByteArray {
    // Rejects inputs no longer than blockSize, so at least one plaintext byte must be present.
    if (data.size <= this.blockSize) {
      throw MessageDecryptionFailedException("Not enough data, cannot decrypt")
    }

    val receivedCounterByte = data.last()

    // Only the low 8 bits are compared; e.g. a receiveCounter of 300 expects the byte 44.
    if (receivedCounterByte != (receiveCounter).toByte()) {
      throw MessageDecryptionFailedException(
          "Receive counter mismatch, $receivedCounterByte does not match $receiveCounter")
    }

    val encryptionEngine = createEngine(
        nonce = buildNonce(key.ivReceive, receiveCounter),
        forEncryption = false,
        additionalAuthenticatedData = receivedCounterByte
    )

    val encrypted = data.copyOfRange(0, data.size - 1)
    val decrypted = ByteArray(encrypted.size - 16)

    try {
      encryptionEngine.process(
          encrypted, 0, encrypted.size, decrypted, 0
      )
    } catch (e: Exception) {
      throw MessageDecryptionFailedException(e)
    }

    // A rejected message does not shift the expected counter.
    ++receiveCounter

    return decrypted
  }

  @Throws(MessageProtectionSetupException::class)
  private fun createEngine(nonce: ByteArray, forEncryption: Boolean, additionalAuthenticatedData: Byte): CcmEngine {
    try {
      val engine = CcmEngine(forEncryption)
      engine.initKey(key.securityKey, 0, key.securityKey.size)

      val additionalAuthenticatedDataBytes = ByteArray(1)
      for (i in additionalAuthenticatedDataBytes.indices) {
        additionalAuthenticatedDataBytes[i] = additionalAuthenticatedData
      }
      engine.init(nonce, 16, additionalAuthenticatedDataBytes)
      return engine
    } catch (e: Exception) {
      throw MessageProtectionSetupException(e)
    }
  }

  companion object NonceFactory {
    fun buildNonce(initializationVector: ByteArray, counter: Int): ByteArray {
      val nonce = initializationVector.copyOf()
      // An IV shorter than four bytes comes back as an unchanged copy, so the counter has no
      // effect on it.
      if (initializationVector.size < 4) return nonce

      // XOR the big-endian counter into the last four bytes of the IV
      val ivOffset = initializationVector.size - 4
      // e.g. counter 0x0102 XORs 0x00, 0x00, 0x01 and 0x02 into the last four bytes, in that
      // order.
      for (i in 0..3) {
        nonce[ivOffset + i] =
            nonce[ivOffset + i] xor ((counter ushr 8 * (3 - i)) and 0xff).toByte()
      }
      return nonce
    }
  }
}
