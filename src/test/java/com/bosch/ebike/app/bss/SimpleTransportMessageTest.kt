/*
 * Tests SimpleTransportMessage and its header. A message is parsed from two header bytes plus a
 * payload and written back unchanged. Malformed input raises a specific exception for each fault,
 * and a header built from its parts refuses a counter that does not fit.
 */
package com.bosch.ebike.app.bss

import com.bosch.ebike.app.bss.simpletransportprotocol.IncompleteMessageException
import com.bosch.ebike.app.bss.simpletransportprotocol.InvalidCounterException
import com.bosch.ebike.app.bss.simpletransportprotocol.SimpleTransportMessage
import com.bosch.ebike.app.bss.simpletransportprotocol.SimpleTransportMessageHeader
import com.bosch.ebike.app.bss.simpletransportprotocol.UnexpectedPayloadLengthException
import com.bosch.ebike.app.bss.simpletransportprotocol.UnsupportedVersionException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleTransportMessageTest {
    @Test
    fun headerIsParsedFromItsTwoBytes() {
        // From the first byte 0x12 the assertions read counter 2, last part but not first part;
        // the second byte, 2, matches the two payload bytes 9 and 8.
        val message = SimpleTransportMessage(byteArrayOf(0x12, 2, 9, 8))

        assertFalse(message.isFirstPart())
        assertTrue(message.isLastPart())
        assertEquals(2, message.header.counter)
        assertEquals(2, message.header.payloadLength)
        assertArrayEquals(byteArrayOf(9, 8), message.payload)
        assertArrayEquals(byteArrayOf(0x12, 2, 9, 8), message.toBytes())
        // A length byte of 0xC8 reads as 200, so the length byte is taken as unsigned.
        assertEquals(200, SimpleTransportMessageHeader(byteArrayOf(0x30, 0xC8.toByte())).payloadLength)
    }

    @Test
    fun malformedMessagesRaiseTheirExceptions() {
        // A leading byte of 0x70 is refused as an unsupported version, while 0x12 and 0x30 are
        // accepted.
        assertThrows(UnsupportedVersionException::class.java) { SimpleTransportMessage(byteArrayOf(0x70, 1, 5)) }
        // The length byte must equal the payload size exactly: 3 with two bytes and 1 with two
        // bytes both fail.
        assertThrows(UnexpectedPayloadLengthException::class.java) { SimpleTransportMessage(byteArrayOf(0x30, 3, 1, 2)) }
        assertThrows(UnexpectedPayloadLengthException::class.java) { SimpleTransportMessage(byteArrayOf(0x30, 1, 1, 2)) }
        // A single byte cannot hold the two-byte header.
        assertThrows(IncompleteMessageException::class.java) { SimpleTransportMessage(byteArrayOf(0x30)) }
    }

    @Test
    fun counterMustFitThePartsPosition() {
        // With both flags set, counter 1 is refused; with only the first set, 3 is refused; with
        // only the second set, 16 is refused; with neither set, 15 is accepted.
        assertThrows(InvalidCounterException::class.java) { SimpleTransportMessageHeader(true, true, 1, 0) }
        assertThrows(InvalidCounterException::class.java) { SimpleTransportMessageHeader(true, false, 3, 0) }
        assertThrows(InvalidCounterException::class.java) { SimpleTransportMessageHeader(false, true, 16, 0) }
        assertEquals(15, SimpleTransportMessageHeader(false, false, 15, 0).counter)
    }
}
