/*
 * Declares sending with a completion callback and a listener hook for received messages.
 */
package com.bosch.ebike.app.bss.simplemessageprotocol

interface SimpleMessageSender {
  fun send(message: SimpleMessage, callback: () -> Unit)
  fun addListener(listener: Listener?)

  interface Listener {
    fun onMessage(message: SimpleMessage)
  }
}
