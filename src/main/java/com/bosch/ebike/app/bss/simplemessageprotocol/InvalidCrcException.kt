/*
 * Thrown when a message's received CRC differs from the calculated one.
 */
package com.bosch.ebike.app.bss.simplemessageprotocol

class InvalidCrcException(message : String) : Exception(message) {
}
