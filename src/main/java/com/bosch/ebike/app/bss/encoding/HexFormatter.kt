@file:JvmName("HexFormatter")

package com.bosch.ebike.app.bss.encoding

/**
 * Formats the byte array according to the hexadecimal encoding format (e.g. 00 AB FF).
 */
fun ByteArray.toHexString(): String =
    joinToString(" ") { String.format("%02X", it) }
