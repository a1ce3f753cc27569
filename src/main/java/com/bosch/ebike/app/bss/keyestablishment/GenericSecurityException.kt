/*
 * Key exchange error taking an optional message and cause.
 */
package com.bosch.ebike.app.bss.keyestablishment

class GenericSecurityException(message: String? = null, cause: Throwable? = null) :
    KeyExchangeException(message, cause)
