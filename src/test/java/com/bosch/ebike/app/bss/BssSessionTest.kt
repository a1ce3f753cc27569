/*
 * Tests BssSession over two in-memory Wire ends, one for the app and one for the display, linked
 * so that each send reaches the peer's listener before send returns. receiver() puts a session on
 * the display end that records the messages and errors it reports. The tests either send from a
 * fresh session on the app end or feed raw bytes into display.listener. They cover chunking and
 * reassembly, recovery after a bad CRC, and error reporting.
 */
package com.bosch.ebike.app.bss

import com.bosch.ebike.app.bss.protocol.BssCommunicationChannel
import com.bosch.ebike.app.bss.simplemessageprotocol.ErrorListener
import com.bosch.ebike.app.bss.simplemessageprotocol.InvalidCrcException
import com.bosch.ebike.app.bss.simplemessageprotocol.MessageType
import com.bosch.ebike.app.bss.simplemessageprotocol.SimpleMessage
import com.bosch.ebike.app.bss.simplemessageprotocol.SimpleMessageSender
import com.bosch.ebike.app.bss.simpletransportprotocol.IncompleteMessageException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BssSessionTest {
    /** One end of a reliable link: what it sends arrives at its peer. */
    private class Wire : BssCommunicationChannel {
        var peer: Wire? = null
        val sent = mutableListOf<ByteArray>()
        override var listener: BssCommunicationChannel.ChannelListener? = null

        /**
         * Delivery and the completion callback both run inside send, so a test can assert right
         * after sending.
         */
        override fun send(message: ByteArray, completionCallback: () -> Unit) {
            sent += message
            peer?.listener?.onMessage(message)
            completionCallback()
        }
    }

    private val app = Wire()
    /**
     * Built second and links both ends, so app.peer is set once this property is initialised.
     */
    private val display = Wire().also { it.peer = app; app.peer = it }
    private val received = mutableListOf<SimpleMessage>()
    private val errors = mutableListOf<Exception>()

    private fun receiver(): BssSession = BssSession(display).apply {
        protocol.addListener(object : SimpleMessageSender.Listener {
            override fun onMessage(message: SimpleMessage) { received += message }
        })
        addListener(object : ErrorListener {
            override fun onError(exception: Exception) { errors += exception }
        })
    }

    @Test
    fun messageIsSplitIntoChunksAndReassembledByThePeer() {
        receiver()
        val message = SimpleMessage(messageType = MessageType.DEVICE_CERTIFICATE, payload = ByteArray(40) { it.toByte() })
        var done = false

        // done is set through the completion callback, which Wire calls synchronously.
        BssSession(app).protocol.send(message) { done = true }

        // 4 header + 40 payload + 2 CRC bytes = 46, sent as 18 + 18 + 10 behind 2-byte headers.
        assertEquals(listOf(20, 20, 12), app.sent.map { it.size })
        assertEquals(listOf(0x20, 0x01, 0x12), app.sent.map { it[0].toInt() })
        assertTrue(done)
        assertEquals(listOf(message), received)
        assertArrayEquals(message.payload, received[0].payload)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun aMessageFailingItsCrcDoesNotHoldUpTheNextOne() {
        receiver()
        val bytes = SimpleMessage(messageType = MessageType.ECHO_REQUEST, payload = byteArrayOf(1, 2, 3)).toBytes()
        // The last byte belongs to the 2-byte CRC; Byte plus Int gives an Int, so toByte wraps,
        // for example 127 becomes -128.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
        // Feeds the message as one part directly to the receiver, with the message length as the
        // second header byte: 4 + 3 + 2 = 9.
        display.listener!!.onMessage(byteArrayOf(0x30, bytes.size.toByte()) + bytes)

        val next = SimpleMessage(messageType = MessageType.ECHO_REQUEST, payload = byteArrayOf(4, 5))
        BssSession(app).protocol.send(next) {}
        // Only the second message arrives, so the bad one left nothing behind.
        assertEquals(listOf(next), received)
    }

    @Test
    fun corruptedCrcAndMisorderedPartsReachTheErrorListeners() {
        val session = receiver()
        val bytes = SimpleMessage(messageType = MessageType.ECHO_REQUEST, payload = byteArrayOf(1, 2, 3)).toBytes()
        bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()

        display.listener!!.onMessage(byteArrayOf(0x30, bytes.size.toByte()) + bytes)
        assertTrue(errors.single() is InvalidCrcException)

        // A second session is built on the same display wire after the first is closed; its errors
        // go to the same list, so its one error is expected at index 1.
        session.protocol.close()
        val parts = BssSession(display).also { it.addListener(object : ErrorListener {
            override fun onError(exception: Exception) { errors += exception }
        }) }
        // A last part with counter 1 arriving without its first part.
        display.listener!!.onMessage(byteArrayOf(0x11, 1, 0))
        assertTrue(errors[1] is IncompleteMessageException)
        // Neither the corrupted message nor the orphaned part produced a message.
        assertTrue(received.isEmpty())
        parts.close()
    }
}
