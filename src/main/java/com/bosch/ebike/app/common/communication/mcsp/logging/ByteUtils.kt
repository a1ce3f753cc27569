package com.bosch.ebike.app.common.communication.mcsp.logging

/**
 * Byte array helpers for log output.
 */
object ByteUtils {

    /**
     * Lowercase hex, two digits per byte, e.g. 0x0A 0xFF gives "0aff"; null gives "null".
     */
    @JvmStatic
    fun toHex(data: ByteArray?): String =
        data?.joinToString("") { "%02x".format(it) } ?: "null"

    /**
     * Hex of at most the first maxBytes bytes, with "..." appended when the data is longer.
     */
    @JvmStatic
    fun truncate(data: ByteArray?, maxBytes: Int): String {
        if (data == null) return "null"
        if (data.size <= maxBytes) return toHex(data)
        // Example: bytes 01 02 03 with maxBytes 2 give "0102...". A negative maxBytes makes copyOf
        // throw NegativeArraySizeException.
        return toHex(data.copyOf(maxBytes)) + "..."
    }

    /**
     * Rate in KiB per second; 0 ms gives Infinity.
     */
    @JvmStatic
    fun transferRate(bytes: Int, millis: Int): Float = (bytes / 1024f) / (millis / 1000f)

    /**
     * Returns a new array with first followed by second; neither input is changed.
     */
    @JvmStatic
    fun concat(first: ByteArray, second: ByteArray): ByteArray = first + second
}
