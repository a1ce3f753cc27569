/*
 * Thrown when a header's domain bits match no known Domain value.
 */
package com.bosch.ebike.app.bss.simplemessageprotocol

class UnsupportedDomainException(message: String) : Exception(message)
