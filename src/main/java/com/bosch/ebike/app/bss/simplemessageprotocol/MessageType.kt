/*
 * Maps each message type of the key establishment domain to the code carried in the second header
 * byte.
 */
package com.bosch.ebike.app.bss.simplemessageprotocol

/**
 * Known message types for the [Domain.KEY_ESTABLISHMENT].
 *
 */
@SuppressWarnings("unused")
enum class MessageType(val code: Int) {
    ECHO_REQUEST(0x01),
    ECHO_RESPONSE(0x02),
    ERROR(0x03),
    DEVICE_ID(0x11),
    DEVICE_CERTIFICATE(0x12),
    DEVICE_DH_PARAM_B(0x13),
    DEVICE_B_SIGNATURE(0x14),
    DEVICE_A_CONCAT_SIGNATURE(0x15),
    DEVICE_KEY_CONFIRMATION(0x16),
    DEVICE_NONCE_AND_MAC(0x17),
    DEVICE_SESSION_COMPLETE(0x18),
    APP_ENTITY_ID(0x51),
    APP_KEY_CONFIRMATION(0x56),
    APP_NONCE_AND_MAC(0x57),
    /**
     * Codes of 0xa2 and above exceed a signed byte, so the header parser masks with 0xFF before
     * comparing.
     */
    BACKEND_CERTIFICATE(0xa2),
    BACKEND_DH_PARAM_A(0xa3),
    BACKEND_SIGNATURE(0xa4),
    BACKEND_ENCRYPTED_DATA(0xa5),
    BACKEND_AUTHENTICATION_TAG(0xa6),
}
