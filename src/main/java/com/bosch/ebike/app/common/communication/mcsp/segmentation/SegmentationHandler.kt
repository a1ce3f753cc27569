/*
 * Splits outgoing blobs into sequenced frames inside a sliding window of 64 sequence numbers, and
 * rebuilds incoming frames into packets. sendBlob pads the data (version 1) or prefixes its length
 * (other versions), places it in the SendWindow, notifies the send listener, then blocks on a
 * semaphore until onTransmitComplete sees every byte framed. The transport pulls frames through
 * createReceipt and populateReceipt, which merge acks taken from the ReceiveBuffer with payload
 * cut from the SendWindow. Incoming acks go through processAcks. receiveData stores frames in the
 * ReceiveBuffer, which orders them by sequence and hands each complete packet to the
 * ReceiveListener.
 */
package com.bosch.ebike.app.common.communication.mcsp.segmentation

import com.bosch.ebike.app.common.util.AppLog
import com.bosch.ebike.app.common.util.Assertions
import java.util.concurrent.Semaphore

/**
 * version 1 uses fixed packets of packetSize bytes, while other versions use a 2-byte
 * little-endian length header; autoAdvanceAck moves lowestAck on every transmit instead of on
 * received acks.
 */
class SegmentationHandler(
    private val version: Int,
    private val packetSize: Int,
    private val autoAdvanceAck: Boolean
) {
    private var receiveListener: ReceiveListener? = null
    private var sendListener: DataAvailableListener? = null
    /**
     * Holds at most one outgoing blob at a time, and its sequence counters carry over from one
     * blob to the next.
     */
    private var sendWindow = SendWindow(autoAdvanceAck)
    private var receiveBuffer = ReceiveBuffer(version, packetSize)
    /**
     * Starts with zero permits, so sendBlob blocks until onTransmitComplete releases one.
     */
    private var sendSemaphore = Semaphore(0)
    /**
     * Keeps receiveData from delivering a second packet while the listener is still handling one.
     */
    private var receiving: Boolean = false
    init { AppLog.debug(TAG, "MCSP version=$version, packetSize=$packetSize") }

    companion object { private val TAG = SegmentationHandler::class.java.simpleName }
    fun setReceiveListener(listener : ReceiveListener?) { receiveListener = listener }
    fun setSendListener(listener : DataAvailableListener?) { sendListener = listener }
    /**
     * Counts bytes not yet cut into frames, not bytes still waiting for an ack.
     */
    fun pendingSize(): Int = sendWindow.size

    /**
     * window needs 64 entries and slot must be 0..63; for example, slot 40 stamps index 40 and
     * clears index 8 (72 - 64).
     */
    fun stampWindowSlot(window: Array<Long?>, slot: Byte) {
        // Stamp the slot and clear the one half a window ahead of it
        val now = System.currentTimeMillis()
        window[slot.toInt()] = now
        val mirror = slot + 32
        window[if (mirror >= 64) mirror - 64 else mirror] = null
    }

    /**
     * Blocks the calling thread until every byte has been framed, then runs callback on that same
     * thread; if the wait is interrupted, the window is cleared and callback is not run.
     */
    fun sendBlob(data: ByteArray, callback: () -> Unit) {
        try {
            // Any unframed bytes mean the previous blob is still going out.
            if (pendingSize() > 0) {
                Assertions.assertFail(
                    "SegmentationHandler: Can not ask to send new data before previous data is complete"
                )
                throw SegmentationError.OtherError
            }

            val payload: MutableList<Byte> = data.toMutableList()

            if (version == 1) {
                // Example: packetSize 20 and 45 bytes of data leave a remainder of 5, so 15 zero
                // bytes are added for 60 in total; an exact multiple gets no padding.
                val remainingBytes = data.size % packetSize
                if (remainingBytes > 0 && remainingBytes < packetSize) {
                    payload.addAll(List(packetSize - remainingBytes) { 0.toByte() })
                }
            } else {
                // The header holds only the low 16 bits of the size, so 300 becomes 0x2C,0x01 and
                // sizes above 65535 wrap.
                payload.addAll(0, encodeLength(data.size).toList())
            }

            sendWindow.enqueue(payload.toByteArray())

            AppLog.verbose(
                TAG,
                "Notifying BLE that more data is available to send ${sendWindow.pendingBytes}"
            )
            // Notifying before acquire lets the transport start pulling frames while this thread
            // waits.
            sendListener?.onDataAvailable()
            AppLog.debug(TAG, "trying to acquire send semaphore: ${sendSemaphore.availablePermits()}")
            sendSemaphore.acquire()
            AppLog.debug(TAG, "Got send semaphore")
            callback()
        } catch (e: InterruptedException) {
            AppLog.debug(TAG, "Exception getting send semaphore: ${e.message}")
            // Clearing the buffer lets a later sendBlob pass the pendingSize check.
            sendWindow.reset()
        }
    }

    private fun encodeLength(value: Int): ByteArray {
        return byteArrayOf((value and 0xFF).toByte(), ((value and 0xFF00) ushr 8).toByte())
    }

    @Synchronized
    fun receiveData(data: ByteArray) {
        try {
            val frame = parseFrame(data)
            receiveBuffer.receiveFrame(frame)
        } catch (se : SegmentationError) {
            AppLog.warn(TAG, "Segmentation layer error: $se")
            receiveListener?.onError(se)
        }

        // Only one packet is extracted per call; any further complete packet stays buffered until
        // the next receiveData.
        if (receiveBuffer.isPacketComplete() && !receiving) {
            // Move the deferred acks to the outgoing list before handing the packet up
            receiveBuffer.flipOutgoingAckList()
            receiving = true
            val packet = receiveBuffer.extractPacket()
            AppLog.verbose(TAG, "Receive complete, passing data to prio layer: ${packet.size}")
            receiveListener?.onDataReceived(packet)
            receiving = false
        }
    }

    /**
     * Returns true only if at least one ack moved the window's lowest ack forward.
     */
    fun processAcks(frame: SegmentationFrame): Boolean = sendWindow.processAcks(frame)
    /**
     * Each call tries to advance the next sequence, which stays put if it would leave the 32-slot
     * window.
     */
    fun onTransmitComplete(transmitSequence: Byte?) {
        sendWindow.advanceSequence()
        if (autoAdvanceAck) {
            sendWindow.advanceLowestAck()
        }

        val sendCount: Int = sendWindow.pendingBytes
        // Releases once per blob, when all bytes are framed, because markSent zeroes pendingBytes;
        // for example, 6000 bytes over 2000 ms logs a rate of 3000.0.
        if (pendingSize() <= 0 && sendCount > 0) {
            val elapsedTime = System.currentTimeMillis() - sendWindow.lastUpdate
            val kbPerSecond = sendCount / (elapsedTime.toFloat() / 1000)
            AppLog.debug(TAG, "Releasing send semaphore: ${sendSemaphore.availablePermits()}, blobsize: $sendCount, rate: $kbPerSecond")
            sendWindow.markSent()
            sendSemaphore.release()
        }
    }

    /**
     * Wraps parse failures as SegmentationError so that the catch in receiveData reports them.
     */
    private fun parseFrame(data: ByteArray): SegmentationFrame {
        try {
            return SegmentationFrame(data)
        } catch (e: SegmentationParseException) {
            throw SegmentationError.ParseError(e)
        }
    }

    /**
     * Acks taken here leave the receive buffer even if no frame results; with no frame, payload is
     * cleared and timestamp is bumped.
     */
    fun populateReceipt(receipt: SendReceipt) {
        val acks = receiveBuffer.take(SegmentationFrame.CONFIG.maxAcks)
        val frame = sendWindow.buildFrame(acks)
        if (frame == null) {
            receipt.payload = null
            receipt.timestamp++
            return
        }

        receipt.inFlight = sendWindow.size
        // sequence is null for ack-only frames, including data frames whose acks leave no room for
        // payload.
        if (frame.sequence != null) {
            receipt.dataFrames++
        } else {
            receipt.ackFrames++
        }
        receipt.payload = SegmentChunk(frame.toBytes(), frame.sequence)
    }

    /**
     * Returns null when no bytes are left to frame and no acks are outgoing; deferred acks only
     * count after they are flipped.
     */
    fun createReceipt(): SendReceipt? {
        if (sendWindow.size > 0 || receiveBuffer.pendingAckCount > 0) {
            return SendReceipt(sendWindow.size, sendWindow.size)
        }
        return null
    }

    /**
     * Moves deferred acks to the outgoing list as a side effect, and returns true only if any were
     * moved.
     */
    fun hasPendingAcks(): Boolean = receiveBuffer.flipOutgoingAckList()
    fun lowestAck(): Byte = sendWindow.lowestAck
    fun nextSequence(): Byte = sendWindow.nextSequence

    /**
     * Reorders incoming data frames by sequence into a contiguous byte buffer and tracks the acks
     * owed for them.
     */
    class ReceiveBuffer(private val version: Int, private val fixedSize: Int) {
        /**
         * expectedSeq is the next sequence to append to buffer; ackSeq is one past the furthest
         * sequence seen.
         */
        private var expectedSeq: Byte = 0
        private var ackSeq: Byte = 0
        /**
         * Frames that arrived ahead of a gap wait here until the gap is filled.
         */
        private var payloads = LinkedHashMap<Byte, ByteArray>()
        private var buffer = ByteArray(0)
        private var outgoingAcks: MutableList<Byte> = ArrayList()
        private var pendingAcks: MutableList<Byte> = ArrayList()
        /**
         * While set, acks collect in pendingAcks and reach outgoingAcks only through
         * flipOutgoingAckList.
         */
        private var deferAcks: Boolean = true

        val bytesAvailable: Int
            get() = buffer.size

        val pendingAckCount: Int
            get() = synchronized(outgoingAcks) { outgoingAcks.size }

        fun receiveFrame(frame: SegmentationFrame) {
            // Frames without payload or sequence carry only acks and add nothing here.
            val payload = frame.payload ?: return
            val seq = frame.sequence ?: return

            val offset = SequenceMath.ARITHMETIC.signedDifference(seq, expectedSeq)
            val delta = SequenceMath.ARITHMETIC.signedDifference(seq, ackSeq)
            // Frames older than expectedSeq are dropped without a new ack.
            if (offset < 0) {
                AppLog.debug(TAG, "Already received payload from long time ago, ignoring: $seq")
            } else {
                if (SequenceMath.ARITHMETIC.signedDifference(ackSeq, expectedSeq) > 31) {
                    Assertions.assertFail(
                        "Frame received outside of window size, this cannot happen if window size is correctly set"
                    )
                    return
                }

                // A repeat with the same bytes is acked again; different bytes throw before any
                // ack is queued.
                val stored = payloads[seq]
                if (stored != null) {
                    if (!stored.contentEquals(payload)) {
                        throw SegmentationError.ReceivedFramePayloadMismatchError(frame, stored)
                    }
                    AppLog.debug(TAG, "Already received payload, resending ack: $seq")
                } else {
                    payloads[seq] = payload
                }

                if (delta >= 0) {
                    ackSeq = SequenceMath.ARITHMETIC.add(seq)
                }

                queueAck(seq)

                if (seq != expectedSeq) {
                    AppLog.debug(TAG, "Received packet out of order - got $seq, expected ${expectedSeq.toInt()}")
                }
            }

            // Consume any consecutive chunks we now have.
            while (payloads[expectedSeq] != null) {
                val chunk = payloads.remove(expectedSeq) ?: throw IllegalArgumentException("This can not happen")
                buffer += chunk
                expectedSeq = SequenceMath.ARITHMETIC.add(expectedSeq)
            }
        }

        /**
         * The same sequence is never queued twice in either list.
         */
        private fun queueAck(seq: Byte) {
            synchronized(outgoingAcks) {
                if (deferAcks) {
                    if (!pendingAcks.contains(seq)) {
                        pendingAcks.add(seq)
                    }
                } else if (!outgoingAcks.contains(seq)) {
                    outgoingAcks.add(seq)
                }
            }
        }

        fun flipOutgoingAckList(): Boolean {
            // Returns false without touching either list when nothing is deferred.
            if (!deferAcks || pendingAcks.isEmpty()) return false
            synchronized(outgoingAcks) {
                outgoingAcks.addAll(pendingAcks)
                pendingAcks.clear()
            }
            return true
        }

        /**
         * Removes one packet from the front of buffer; for version 2 and up, a header of 0x03,0x00
         * gives a size of 5 and 3 payload bytes are returned.
         */
        fun extractPacket(): ByteArray {
            val size = expectedSize ?: run {
                Assertions.assertFail("Unexpected null for expected size")
                return ByteArray(0)
            }
            Assertions.assertTrue(size <= bytesAvailable, "Not enough consecutive bytes")

            val output = buffer.sliceArray(0..size - 1)
            buffer = buffer.sliceArray(size..buffer.size - 1)

            return when {
                version >= 2 -> output.sliceArray(2 until output.size)
                else -> output
            }
        }

        /**
         * null until the 2 header bytes have arrived; otherwise it is the header value plus the
         * header itself.
         */
        private val expectedSize: Int?
            get() {
                if (version == 1) return fixedSize
                return readLengthHeader(buffer)?.let { it + 2 }
            }

        /**
         * Little-endian: bytes 0x2C,0x01 give 44 + 256 = 300.
         */
        private fun readLengthHeader(bytes: ByteArray): Int? {
            if (bytes.size < 2) return null
            return (buffer[0].toInt() and 0xFF) + ((buffer[1].toInt() and 0xFF) shl 8)
        }

        fun isPacketComplete(): Boolean {
            val expected = expectedSize ?: return false
            AppLog.debug(TAG, "Expected package size: $expected : $bytesAvailable")
            return bytesAvailable >= expected
        }

        /**
         * Removes up to count acks, oldest first, from the outgoing list.
         */
        fun take(count: Int): List<Byte> {
            synchronized(outgoingAcks) {
                val taken = outgoingAcks.take(count)
                outgoingAcks = outgoingAcks.drop(taken.size).toMutableList()
                return taken
            }
        }
    }

    /**
     * buffer holds bytes not yet framed; size keeps the full blob length until resetSize;
     * timestamp records when the blob was bound.
     */
    class SendBuffer {
        private var buffer: MutableList<Byte> = ArrayList()
        var size: Int = 0
            private set

        var timestamp: Long = 0L
            private set

        val count: Int
            get() = buffer.size

        /**
         * Replaces any previous contents instead of appending.
         */
        fun bind(data: MutableList<Byte>) {
            synchronized(this) {
                buffer = data
                size = data.size
                timestamp = System.currentTimeMillis()
            }
        }

        /**
         * Returns fewer than count bytes when fewer remain.
         */
        fun takeBytes(count: Int): ByteArray {
            synchronized(this) {
                val chunk = buffer.take(count).toByteArray()
                buffer = buffer.drop(chunk.size).toMutableList()
                return chunk
            }
        }

        fun reset() {
            synchronized(this) {
                size = 0
                buffer.clear()
                timestamp = 0
            }
        }

        /**
         * Leaves the remaining bytes and timestamp in place.
         */
        fun resetSize() {
            synchronized(this) {
                size = 0
            }
        }
    }

    /**
     * Tracks the outgoing sequence window: nextSequence is the number the next data frame gets,
     * and lowestAck is the oldest unacknowledged number.
     */
    class SendWindow constructor(private val autoAdvanceAcks: Boolean) {
        @Volatile
        var nextSequence: Byte = 0
            private set

        @Volatile
        var lowestAck: Byte = 0
            private set

        /**
         * Acks that arrived ahead of lowestAck, applied once the gap closes.
         */
        private var outOfOrderAcks: MutableSet<Byte> = mutableSetOf()
        private var sendBuffer: SendBuffer = SendBuffer()

        /**
         * size counts unframed bytes, while pendingBytes is the blob length until markSent.
         */
        val size: Int
            get() = synchronized(sendBuffer) { sendBuffer.count }

        val pendingBytes: Int
            get() = synchronized(sendBuffer) { sendBuffer.size }

        val lastUpdate: Long
            get() = sendBuffer.timestamp

        fun enqueue(data: ByteArray) {
            Assertions.assertTrue(
                sendBuffer.count <= 0,
                "Not ready send, all data from previous send not sent and ACK'ed yet"
            )

            sendBuffer.bind(data.toMutableList())
        }

        fun markSent() = sendBuffer.resetSize()
        fun reset() = sendBuffer.reset()

        /**
         * Sends data only when bytes remain and the window has room; otherwise it falls back to an
         * ack-only frame, or null when there are no acks either.
         */
        fun buildFrame(outgoingAcks: List<Byte>): SegmentationFrame? {
            Assertions.assertTrue(
                outgoingAcks.size <= SegmentationFrame.CONFIG.maxAcks,
                "Too many ACKS: $outgoingAcks"
            )

            val windowRoom = hasRoomInWindow()
            if (sendBuffer.count > 0) {
                if (!windowRoom) return buildAckOnlyFrame(outgoingAcks)
                return buildFrameWithData(outgoingAcks)
            }
            return buildAckOnlyFrame(outgoingAcks)
        }

        private fun buildFrameWithData(outgoingAcks: List<Byte>): SegmentationFrame {
            val maxPayload = SegmentationFrame.CONFIG.getRemaining(outgoingAcks.size)
            var payload: ByteArray? = null
            var sequence: Byte? = null

            // When the acks use up the whole frame, the frame goes out without payload or
            // sequence.
            if (maxPayload > 0) {
                payload = sendBuffer.takeBytes(maxPayload)
                sequence = nextSequence
            }

            return SegmentationFrame(outgoingAcks, payload, sequence)
        }

        private fun buildAckOnlyFrame(outgoingAcks: List<Byte>): SegmentationFrame? {
            if (outgoingAcks.isEmpty()) return null
            return SegmentationFrame(outgoingAcks, null, null)
        }

        /**
         * Example: lowestAck 60 and nextSequence 25 give 25 - 60 = -35, plus 64 is 29, so there is
         * room.
         */
        private fun hasRoomInWindow(): Boolean =
            sequenceDistance(lowestAck, nextSequence) < 31

        fun advanceLowestAck() {
            AppLog.debug(TAG, "Advancing lowest ack: ${lowestAck.toInt()}, nextSequenceNumber: ${nextSequence.toInt()}")
            lowestAck = SequenceMath.ARITHMETIC.add(lowestAck)
        }

        fun advanceSequence() {
            val candidate = SequenceMath.ARITHMETIC.add(nextSequence)
            if (sequenceDistance(lowestAck, candidate) < 32) {
                nextSequence = candidate
            } else {
                AppLog.debug(TAG, "Advancing send will move beyond window!!!!!")
            }
        }

        fun processAcks(frame: SegmentationFrame): Boolean {
            if (frame.acks.isEmpty()) return false
            AppLog.debug(TAG, "Handling acks: ${frame.acks}")
            var advanced = false
            for (ack in frame.acks) {
                advanced = acknowledge(ack) || advanced
            }
            return advanced
        }

        /**
         * Accepts only seq in the range lowestAck up to but not including nextSequence, compared
         * by signed difference.
         */
        private fun acknowledge(seq: Byte): Boolean {
            if (SequenceMath.ARITHMETIC.signedDifference(seq, lowestAck) < 0) {
                AppLog.debug(TAG, "Already received ack, dropping: ${seq.toInt()}")
                return false
            }

            if (SequenceMath.ARITHMETIC.signedDifference(seq, nextSequence) >= 0) {
                AppLog.debug(TAG, "Ack out of range, dropping: ${seq.toInt()}")
                return false
            }

            if (seq != lowestAck) {
                AppLog.debug(TAG, "Received ack out of sync - expected ${lowestAck.toInt()} got ${seq.toInt()}")
                outOfOrderAcks.add(seq)
                return false
            }

            // Example: lowestAck 5 with {6, 7} stored, then ack 5 arrives, moves lowestAck to 8
            // when acks are not auto-advanced.
            do {
                outOfOrderAcks.remove(lowestAck)
                if (!autoAdvanceAcks) {
                    advanceLowestAck()
                }
            } while (outOfOrderAcks.contains(lowestAck))

            return true
        }

        /**
         * Distance modulo 64: older 62 and newer 1 give -61, plus 64 is 3.
         */
        private fun sequenceDistance(older: Byte, newer: Byte): Byte {
            val initialDistance = (newer - older).toByte()
            return if (initialDistance >= 0) {
                return initialDistance
            } else {
                ((initialDistance + 64).toByte())
            }
        }

        companion object {
            private val TAG = SegmentationHandler::class.java.simpleName
        }
    }
}
