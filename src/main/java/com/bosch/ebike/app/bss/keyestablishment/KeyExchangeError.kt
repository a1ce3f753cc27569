/*
 * Module-internal exception that extends Exception directly, not KeyExchangeException.
 */
package com.bosch.ebike.app.bss.keyestablishment

internal class KeyExchangeError(message: String? = null, cause: Throwable? = null) :
    Exception(message, cause)
