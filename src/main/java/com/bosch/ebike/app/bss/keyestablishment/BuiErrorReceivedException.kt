/*
 * Key exchange error naming the ErrorCode received from the BUI in its message.
 */
package com.bosch.ebike.app.bss.keyestablishment

import com.bosch.ebike.app.bss.simplemessageprotocol.ErrorCode

class BuiErrorReceivedException(private val errorCode: ErrorCode) :
    KeyExchangeException("Error $errorCode received from BUI")
