/*
 * Key exchange error for a BUI timeout, carrying only a message.
 */
package com.bosch.ebike.app.bss.keyestablishment

class BuiTimeoutException(message: String) : KeyExchangeException(message)
