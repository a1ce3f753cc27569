package com.bosch.ebike.app.bss.simpletransportprotocol

/**
 * Occurs when received message header is incomplete.
 *
 * @param message The detail message.
 */
class IncompleteHeaderException(message: String) : Exception(message)
