package com.bosch.ebike.app.bss.keyestablishment

/**
 * Common base exception class for all exceptions thrown during key exchange.
 */
abstract class KeyExchangeException(message: String? = null, cause: Throwable? = null) :
    Exception(message, cause)
