/*
 * Key exchange error for network problems, with optional message and cause.
 */
package com.bosch.ebike.app.bss.keyestablishment

class NetworkException(message: String? = null, cause: Throwable? = null) :
    KeyExchangeException(message, cause)
