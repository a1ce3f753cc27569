/*
 * Byte channel with callback-completed sends and one settable listener for incoming messages.
 */
package com.bosch.ebike.app.bss.protocol

interface BssCommunicationChannel {
    fun send(message: ByteArray, completionCallback: () -> Unit)

    var listener: ChannelListener?

    interface ChannelListener {
        fun onMessage(message: ByteArray)
    }
}
