package com.bosch.ebike.app.bss.simpletransportprotocol

/**
 * Occurs when a message has an invalid counter.
 *
 * @param message The detail message.
 */
class InvalidCounterException(message: String) : Exception(message)
