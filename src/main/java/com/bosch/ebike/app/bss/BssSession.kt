/*
 * Runs a SimpleMessageHandler over a communication channel wrapped in a private adapter that can
 * be cut off. close detaches the adapter before closing the handler, so messages arriving later
 * are dropped and sends do nothing.
 */
package com.bosch.ebike.app.bss

import com.bosch.ebike.app.bss.protocol.BssCommunicationChannel
import com.bosch.ebike.app.bss.simplemessageprotocol.ErrorListener
import com.bosch.ebike.app.bss.simplemessageprotocol.SimpleMessageHandler

class BssSession(bssCommunicationChannel: BssCommunicationChannel) {
    val protocol: SimpleMessageHandler
    private val adapter: ChannelAdapter = ChannelAdapter(bssCommunicationChannel)

    init {
        protocol = SimpleMessageHandler(adapter)
    }

    fun close() {
        adapter.detach()
        protocol.close()
    }

    fun addListener(listener: ErrorListener) {
        protocol.addListener(listener)
    }

    /**
     * Wraps the underlying [BssCommunicationChannel]. After [detach], all messages received
     * from or sent to the underlying channel are ignored.
     */
    private class ChannelAdapter(underlyingChannel: BssCommunicationChannel) : BssCommunicationChannel {
        private var channel: BssCommunicationChannel? = underlyingChannel
        override var listener: BssCommunicationChannel.ChannelListener? = null

        init {
            // This replaces any listener already set on the underlying channel and is never
            // removed; detach only silences it.
            underlyingChannel.listener = object : BssCommunicationChannel.ChannelListener {
                override fun onMessage(message: ByteArray) {
                    if (channel != null) listener?.onMessage(message)
                }
            }
        }

        override fun send(message: ByteArray, completionCallback: () -> Unit) {
            // After detach the send is skipped, so completionCallback never runs.
            channel?.send(message, completionCallback)
        }

        fun detach() {
            channel = null
        }
    }
}
