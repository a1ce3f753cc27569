/*
 * Key exchange error for a failed backend request, optionally built from HTTP status and text.
 */
package com.bosch.ebike.app.bss.keyestablishment

class BackendErrorReceivedException(message: String? = null, cause: Throwable? = null) :
    KeyExchangeException(message, cause) {
  constructor(status: Int, httpStatusMessage: String) : this("Request failed with HTTP error $status, '$httpStatusMessage'")
}
