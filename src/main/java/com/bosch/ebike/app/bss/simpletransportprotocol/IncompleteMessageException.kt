package com.bosch.ebike.app.bss.simpletransportprotocol

/**
 * Occurs when received message is incomplete.
 *
 * @param message The detail message.
 */
class IncompleteMessageException(message: String) : Exception(message)
