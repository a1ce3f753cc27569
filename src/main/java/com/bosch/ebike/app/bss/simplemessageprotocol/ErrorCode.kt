/*
 * Lists the error codes exchanged as single-byte payloads and converts between a code and its
 * one-byte payload form.
 */
package com.bosch.ebike.app.bss.simplemessageprotocol

enum class ErrorCode(val code: Byte) {
    @SuppressWarnings("unused")
    SENDING_ERROR(1),

    @SuppressWarnings("unused")
    TIMEOUT_ERROR(2),

    @SuppressWarnings("unused")
    VERIFICATION_ERROR(3),

    @SuppressWarnings("unused")
    NULLPOINTER_ERROR(4),

    @SuppressWarnings("unused")
    CRYPTOGRAPHY_ERROR(5),

    @SuppressWarnings("unused")
    TRANSITION_ERROR(6),

    @SuppressWarnings("unused")
    KEY_MANAGEMENT_ERROR(7),

    @SuppressWarnings("unused")
    RECONNECT_ERROR(8),

    @SuppressWarnings("unused")
    UNKNOWN_VALUE(9),

    @SuppressWarnings("unused")
    UNDEFINED_ERROR(10),

    @SuppressWarnings("unused")
    DEVICE_SHARED_KEY_ERROR(11),

    @SuppressWarnings("unused")
    DISCONNECT_ERROR(12),

    APP_SHARED_KEY_ERROR(0x51),
    STATE_ERROR(0x52),
    BACKEND_ERROR(0x53),
    KEY_CONFIRMATION_FAILED(0x54),
    INTERNAL_ERROR(0x55),
    UNEXPECTED_DATA(0x56);

    companion object {
        /**
         * Returns null unless the payload is exactly one byte; a single byte that matches no code
         * makes first throw NoSuchElementException.
         */
        fun fromPayload(payload: ByteArray): ErrorCode? {
            if (payload.size != 1) {
                return null
            }
            return payload.first().let { firstByte ->
                values().first { it.code == firstByte }
            }
        }
    }

    fun toPayload(): ByteArray {
        // Maps the one-element array to this code, e.g. giving the payload 0x54 for
        // KEY_CONFIRMATION_FAILED.
        return ByteArray(1).map { code }.toByteArray()
    }
}
