/*
 * Holds a 12-byte entity ID, either given directly or taken as the first 12 bytes of the SHA-512
 * hash of the UTF-8 userName followed by mobileId. Any other length is rejected, and the array is
 * copied in and out so callers cannot change the stored value.
 */
package com.bosch.ebike.app.bss.keyestablishment

import java.security.MessageDigest

class EntityId(bytes: ByteArray) {
  companion object {
    fun derive(userName: String, mobileId: String): ByteArray {
      return encodeAndHash(userName + mobileId).copyOf(12)
    }

    private fun encodeAndHash(s: String): ByteArray {
      return sha512(s.toByteArray(Charsets.UTF_8))
    }

    private fun sha512(bytes: ByteArray): ByteArray {
      val sha = MessageDigest.getInstance("SHA-512")
      return sha.digest(bytes)
    }
  }

  private val bytes: ByteArray = if (bytes.size == 12) {
    bytes.copyOf()
  } else {
    throw IllegalArgumentException("Entity ID must be 12 bytes")
  }


  constructor(userName: String, mobileId: String) : this(derive(userName, mobileId))

  fun toBytes(): ByteArray = bytes.copyOf()
}
