package com.bosch.ebike.app.bss.simpletransportprotocol

/**
 * Occurs when a message has an invalid payload length.
 *
 * @param message The detail message.
 */
class InvalidPayloadLengthException(message: String) : Exception(message)
