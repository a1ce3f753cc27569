/*
 * Thrown when a header's message type byte matches no known MessageType.
 */
package com.bosch.ebike.app.bss.simplemessageprotocol

class UnsupportedMessageTypeException(message: String) : Exception(message)
