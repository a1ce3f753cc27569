/*
 * Key exchange error for failed validation, with optional message and cause.
 */
package com.bosch.ebike.app.bss.keyestablishment

class ValidationFailedException(message: String? = null, cause: Throwable? = null) :
    KeyExchangeException(message, cause)
