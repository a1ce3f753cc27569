package com.bosch.ebike.app.bss.simpletransportprotocol

/**
 * Occurs when a message has an unsupported version.
 *
 * @param message The detail message.
 */
class UnsupportedVersionException(message: String) : Exception(message)
