/*
 * Key exchange error naming a BUI message and the state it arrived in unexpectedly.
 */
package com.bosch.ebike.app.bss.keyestablishment

import com.bosch.ebike.app.bss.simplemessageprotocol.SimpleMessage

class UnexpectedBuiMessageException(simpleMessage: SimpleMessage, stateName: String) :
    KeyExchangeException("Unexpected message $simpleMessage received in state $stateName")
