package com.bosch.ebike.app.bss.simpletransportprotocol

/**
 * Occurs when received message has unexpected length.
 *
 * @param message The detail message.
 */
class UnexpectedPayloadLengthException(message: String) : Exception(message)
