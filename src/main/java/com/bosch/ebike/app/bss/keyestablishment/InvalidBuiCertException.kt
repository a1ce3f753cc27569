/*
 * Key exchange error for an invalid BUI certificate, with optional cause.
 */
package com.bosch.ebike.app.bss.keyestablishment

class InvalidBuiCertException(message: String, cause:Throwable? = null) : KeyExchangeException(message, cause)
