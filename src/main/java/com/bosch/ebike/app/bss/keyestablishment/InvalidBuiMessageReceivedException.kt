/*
 * Key exchange error for an invalid BUI message; takes only a message.
 */
package com.bosch.ebike.app.bss.keyestablishment

class InvalidBuiMessageReceivedException(message: String) : KeyExchangeException(message)
