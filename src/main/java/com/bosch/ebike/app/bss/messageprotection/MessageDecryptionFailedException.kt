/*
 * Reports a failed decryption, carrying either a text message or the underlying cause.
 */
package com.bosch.ebike.app.bss.messageprotection

class MessageDecryptionFailedException : Exception {

  constructor(message: String) : super(message)

  constructor(cause: Throwable) : super(cause)
}
