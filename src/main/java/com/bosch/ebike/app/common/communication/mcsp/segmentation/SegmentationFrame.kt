/*
 * Encodes and decodes MCSP segmentation frames, each a run of one-byte headers carrying ack
 * sequence numbers and optionally ending in a data header plus payload. The byte-array constructor
 * walks headers through the private SegmentationHeader until one has bit 7 clear. It collects
 * acks, and after a data header it takes all remaining bytes as payload. toBytes rebuilds that
 * layout, setting bit 7 on every header except the last. CONFIG holds a process-wide, mutable ack
 * limit read by getRemaining.
 */
package com.bosch.ebike.app.common.communication.mcsp.segmentation

import com.bosch.ebike.app.common.communication.bitops.and
import kotlin.experimental.inv
import com.bosch.ebike.app.common.communication.bitops.xor
import kotlin.math.max

/**
 * An individual frame of a MCSP segment containing a payload and maybe some acknowledgments.
 */
open class SegmentationFrame {

    var acks: List<Byte>
        private set
    var payload: ByteArray?
        private set
    var sequence: Byte?
        private set

    /**
     * Constructs a frame.
     */
    constructor(acks: List<Byte>, payload: ByteArray? = null, sequence: Byte? = null) {
        this.acks = acks
        this.payload = payload
        this.sequence = sequence
    }

    /**
     * Parses a byte array and builds a frame from it.
     */
    constructor(data: ByteArray) : this(mutableListOf(), byteArrayOf()) {
        // Empty input is rejected here, so running out of bytes inside the loop means no header
        // with bit 7 clear was found.
        if (data.isEmpty()) {
            throw SegmentationParseException(data,
                    "Frame must contain at least one header")
        }
        var remaining: ByteArray = data
        val foundAcks = mutableListOf<Byte>()
        var lastPayload = false

        // Each pass consumes one header byte, and the loop stops at the first header whose bit 7
        // is clear.
        while (!lastPayload) {

            if (remaining.isEmpty()) {
                throw SegmentationParseException(data,
                        "Frame without a header with last flag set")
            }

            val header = SegmentationHeader(remaining.first())
            // Drops the header byte; for a one-byte array the range 1..0 is empty and yields an
            // empty array.
            remaining = remaining.sliceArray(1..remaining.size - 1)

            // Ack is tested first, so an ack with bit 7 clear ends the frame without payload. The
            // payload then stays the empty array from the delegating constructor, sequence stays
            // null, and trailing bytes are dropped.
            if (header.isAck) {
                foundAcks.add(header.sequenceNumber)
            } else if (header.isContinued) {
                payload = remaining
                remaining = byteArrayOf()
                sequence = header.sequenceNumber
            } else {
                // Reached by a data header with bit 7 set, which would put more headers after the
                // payload header.
                throw SegmentationParseException(data,
                        "Payload header must always be last")
            }

            lastPayload = header.isContinued
        }

        acks = foundAcks
    }

    /**
     * Converts the frame into a byte array.
     */
    fun toBytes(): ByteArray {
        var bytes = byteArrayOf()
        // Bit 7 is set on each ack header unless it is the final ack and payload is null. Example:
        // acks [3], sequence 7, payload [0x10] gives 0xC3, 0x07, 0x10.
        acks.forEachIndexed { idx, ack ->
            val continues = payload != null || idx < acks.size - 1
            bytes += SegmentationHeader.create(ack, continues).headerByte
        }
        // Local copies let the mutable properties smart-cast to non-null.
        val payload = payload
        val sequence = sequence
        if (payload != null && sequence != null) {
            // The raw sequence byte is the data header, so for numbers below 64 bits 6 and 7 stay
            // clear.
            bytes += SegmentationHeader.fromByte(sequence).headerByte
            bytes += payload
        }
        return bytes
    }

    override fun toString(): String {
        return "SegmentationFrame(sequence=$sequence), acks=$acks, payloadlength=${payload?.size}"
    }

    /**
     * Binary header of a MCSP frame.
     * Bit 7 is set on a header that is followed by another header,
     * bit 6 marks an acknowledgement header and bits 0-5 hold
     * the sequence number.
     */
    private class SegmentationHeader(val headerByte: Byte) {

        val isLast: Boolean
            get() = headerByte and 0x80.toByte() == 0x80.toByte()

        val isContinued: Boolean
            get() = !isLast

        /**
         * Clears bit 7, leaving the ack flag in bit 6 and the number in bits 0-5.
         */
        val sequenceBits: Byte
            get() = headerByte and LAST_FLAG_MASK

        /**
         * True exactly when bit 6 is set, since the masked value lies in 0..127.
         */
        val isAck: Boolean
            get() = 64 <= sequenceBits

        val sequenceNumber: Byte
            get() {
                // Acks clear bit 6; data headers already have it clear, so both return bits 0-5.
                return if (isAck) {
                    sequenceBits and 64.toByte().inv()
                } else {
                    sequenceBits
                }
            }

        override fun equals(other: Any?) = when {
            this === other -> true
            other is SegmentationHeader -> headerByte == other.headerByte
            else -> false
        }

        override fun hashCode() = headerByte.hashCode()

        override fun toString(): String {
            return "SegmentationHeader(headerByte=$headerByte)"
        }

        companion object {

            private val LAST_FLAG_MASK: Byte = 0x80.toByte().inv()

            fun fromByte(headerByte: Byte): SegmentationHeader {
                return SegmentationHeader(headerByte)
            }

            fun create(sequenceNumber: Byte, isContinued: Boolean): SegmentationHeader {
                // XOR with 64 sets bit 6 for numbers below 64, and the flag then sets bit 7.
                // Example: create(5, true) gives 0x45, then 0xC5, which parses back as ack 5.
                var bits = sequenceNumber xor 64
                if (isContinued) {
                    bits = bits xor 0x80.toByte()
                }
                return SegmentationHeader(bits)
            }
        }
    }

    companion object CONFIG {
        /**
         * With maxAcks 20, getRemaining(5) returns 14, and any size of 19 or more returns 0.
         */
        var maxAcks = 20

        /**
         * Calculates the remaining acknowledgements which can be added
         * with the current number of ACK headers.
         */
        fun getRemaining(size: Int) = max(0, maxAcks - size - 1)
    }
}
