package com.bosch.ebike.app.bss.messageprotection

/**
 * Message cipher for the companion app specific [SimpleMessages][SimpleMessage] of the device app protocol.
 */
interface MessageCipher {

  /**
   * The block size that is added to every plaintext message for its encrypted representation.
   */
  val blockSize: Int

  /**
   * Encrypts the plain text data with the specific settings of the cipher.
   *
   * @param data plain text data that should be encrypted
   */
  @Throws(MessageProtectionSetupException::class)
  fun encrypt(data: ByteArray): ByteArray

  /**
   * Decrypts the encrypted text data with the specific settings of the previous cipher.
   *
   * @param data Encrypted data that should be decrypted.
   * @throws MessageDecryptionFailedException when anything has gone wrong while decrypting.
   */
  @Throws(MessageDecryptionFailedException::class)
  fun decrypt(data: ByteArray): ByteArray
}
