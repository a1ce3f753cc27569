@file:JvmName("ByteOps")

package com.bosch.ebike.app.bss.encoding

/**
 * Computes the XOR of two provided bytes.
 */
infix fun Byte.xor(second: Byte): Byte {
  // The bytes are widened to Int and then narrowed back; the low 8 bits come out the same as a
  // byte-wise XOR, for example 0x0F xor 0xFF gives 0xF0.
  return this.toInt().xor(second.toInt()).toByte()
}
