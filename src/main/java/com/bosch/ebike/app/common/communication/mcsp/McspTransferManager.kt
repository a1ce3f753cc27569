/*
 * Runs two worker threads that move segmentation frames between the segmentation handler and the
 * communication channel. Incoming frames are copied into a queue with one semaphore permit per
 * frame. The input thread parses each frame, passes acks to the handler, filters repeated sequence
 * numbers by their receive time and forwards new data. The output thread asks the handler for a
 * receipt, sends each payload it gets and, when nothing is ready but bytes are still in flight,
 * waits on a condition. Write completions, acks, forwarded data and onDataAvailable all signal
 * that condition, and a counter keeps a signal from being lost between reading the window and
 * waiting.
 */
package com.bosch.ebike.app.common.communication.mcsp

import com.bosch.ebike.app.common.communication.mcsp.segmentation.DataAvailableListener
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentChunk
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentationFrame
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentationHandler
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentationParseException
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SendReceipt
import com.bosch.ebike.app.common.util.AppLog
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Semaphore
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

internal class McspTransferManager(
    private val segmentationHandler: SegmentationHandler,
    private val mcspCommunicationChannel: McspCommunicationChannel,
) : McspCommunicationChannel.ChannelListener, DataAvailableListener {
    companion object {
        private val TAG: String = McspTransferManager::class.java.getSimpleName()
    }

    /**
     * Frames waiting for the input thread, in arrival order. Each entry added by onFrameReceived
     * is matched by one permit on inputSemaphore.
     */
    private val incomingQueue = ConcurrentLinkedDeque<ByteArray>()

    private val outputLock = ReentrantLock()
    /**
     * Starts with 0 permits, so the input thread blocks until a frame is queued.
     */
    private val inputSemaphore = Semaphore(0)

    /**
     * Released by writeCallback. sendFrame takes one permit per write, so the output thread waits
     * until the channel reports that write done.
     */
    private val writeDoneSemaphore = Semaphore(0)

    private val outputCondition: Condition = outputLock.newCondition()
    /** Counts signalOutput calls, so a signal sent after the window was read is not lost. */
    @Volatile
    private var outputSignals = 0
    /**
     * Both worker loops check this flag only between iterations, and tearDown clears it.
     */
    private var running = true
    private val inputThread = Thread(InputHandler())
    private val outputThread = Thread(OutputHandler())

    /**
     * Receive time in ms for each sequence number, indexed directly by the sequence, so sequences
     * must lie in 0..63. A null slot means the sequence has not been seen.
     */
    private val receivedTimestamps = arrayOfNulls<Long>(64)
    /**
     * A non-null slot marks a sequence as already sent, and sendFrame then skips it.
     */
    private val sentFlags = arrayOfNulls<Long>(64)

    /**
     * Both threads start during construction, and tearDown is the only way to end their loops.
     */
    init {
        inputThread.start()
        outputThread.start()
    }

    /**
     * The channel calls this once per sendBlob. A data frame is reported to onTransmitComplete and
     * wakes the output wait, while an ack-only frame is only logged. In both cases one permit is
     * released so sendFrame returns.
     */
    private val writeCallback: (SegmentationFrame) -> Unit = {
        if (it.sequence != null) {
            AppLog.debug(TAG, "Writing " + it + " " + segmentationHandler.pendingSize() + " left")
            segmentationHandler.onTransmitComplete(it.sequence)
            signalOutput()
        } else {
            AppLog.debug(TAG, "Writing acks: " + it.acks)
        }
        writeDoneSemaphore.release()
    }

    override fun onFrameReceived(frame: ByteArray) {
        AppLog.debug(TAG, "onFrameReceived() queuesize " + incomingQueue.size)
        // copy the data
        val copiedFrame = frame.copyOf()
        // The frame is copied first so the queued bytes stay the same if the caller reuses its
        // array. It is added before the permit is released so the woken input thread finds an
        // entry.
        incomingQueue.add(copiedFrame)
        signalInput()
    }

    /**
     * New outgoing data wakes the output thread so it repopulates the receipt.
     */
    override fun onDataAvailable() = signalOutput()

    /**
     * Removes frames without taking their permits, so the input thread later wakes on an empty
     * queue and returns early.
     */
    fun clearIncomingQueue() {
        val oldSize: Int = incomingQueue.size
        incomingQueue.clear()
        AppLog.debug(
            TAG,
            "Cleared queue of received messages, " + oldSize + " message(s) removed"
        )
    }

    private fun signalInput() = inputSemaphore.release()

    /**
     * The counter is incremented under the lock before signalling, so processTransferState sees
     * the signal even when it arrives before the await. signal wakes at most one waiter.
     */
    private fun signalOutput() {
        outputLock.lock()
        try {
            outputSignals++
            outputCondition.signal()
        } finally {
            outputLock.unlock()
        }
    }

    private fun processIncomingFrame() {
        // the queue may have been cleared while permits were still pending
        val data = incomingQueue.poll() ?: return
        // An unparsable frame goes to the segmentation layer, which reports it to its listeners.
        val frame = try { SegmentationFrame(data) } catch (e: SegmentationParseException) { return segmentationHandler.receiveData(data) }
        // processAcks runs for every parsed frame, whether or not the frame carries a sequence.
        val wasAck = segmentationHandler.processAcks(frame)
        var forwardToUpper = frame.sequence != null
        if (forwardToUpper) {
            val sequence = frame.sequence
            val received = receivedTimestamps[sequence!!.toInt()]
            if (received == null) {
                AppLog.debug(TAG, "Received " + frame)
                receivedTimestamps[sequence.toInt()] = System.currentTimeMillis()
                segmentationHandler.stampWindowSlot(receivedTimestamps, sequence)
            } else {
                // A repeat of a sequence seen more than 4000 ms ago counts as a resend and is
                // forwarded again. A faster repeat is forwarded only if hasPendingAcks allows it.
                val latency = System.currentTimeMillis() - received
                // Example: sequence 5 first seen at t=1000 is stored. A repeat at t=3000 (2000 ms
                // later) depends on hasPendingAcks. A repeat at t=6000 (5000 ms later) is
                // forwarded and restamped to 6000.
                if (latency > 4000) {
                    AppLog.debug(TAG, "Received resent " + frame)
                    receivedTimestamps[sequence.toInt()] = System.currentTimeMillis()
                } else {
                    forwardToUpper = segmentationHandler.hasPendingAcks()
                }
            }
            if (forwardToUpper) {
                segmentationHandler.receiveData(data)
                signalOutput()
            }
        } else if (wasAck) {
            signalOutput()
        }
    }

    /**
     * Builds one receipt and repeats populate, send or wait on it until nothing is in flight. It
     * then returns that same receipt for logging, or null when createReceipt yields none.
     */
    private fun nextTransferState(): SendReceipt? {
        val state = segmentationHandler.createReceipt()
        if (state != null) {
            while (true) {
                val updatedState = processTransferState(state)
                if (updatedState.inFlight <= 0 ) break
            }
        }
        return state
    }

    private fun processTransferState(state: SendReceipt): SendReceipt {
        // Read before populateReceipt, so any signalOutput after this point makes the counter
        // differ and the await below is skipped.
        val signalsBefore = outputSignals
        segmentationHandler.populateReceipt(state)
        // A ready payload is sent at once. Only when there is none but bytes are in flight does
        // the thread wait.
        if (state.inFlight > 0 || state.payload != null) {
            if (state.payload != null) {
                sendFrame(state.payload)
            } else {
                val before = System.currentTimeMillis()
                AppLog.debug(
                    TAG, "Waiting for output signal, bytes left " + state.inFlight + " " +
                            segmentationHandler.lowestAck().toInt() + ", " + segmentationHandler.nextSequence().toInt()
                )
                try {
                    outputLock.lock()
                    // Waits with no timeout for signalOutput from a write, an ack, received data
                    // or onDataAvailable, unless one came since the window was read.
                    if (outputSignals == signalsBefore) outputCondition.await()
                    AppLog.debug(
                        TAG,
                        "Got output signal, outputLocks " + outputLock.holdCount
                    )
                } finally {
                    outputLock.unlock()
                }
                val delta = (System.currentTimeMillis() - before).toInt()
                AppLog.debug(
                    TAG,
                    "Got output signal, outputLocks " + outputLock.holdCount + ", stalled " + delta + " ms"
                )
                // Stall time in ms accumulates in attempts, which the output loop logs as
                // starvation.
                state.attempts += delta
            }
        }
        return state
    }

    /**
     * Sends at most one chunk per sequence and then blocks until writeCallback releases
     * writeDoneSemaphore. The channel must run the callback for each sendBlob or this thread stays
     * blocked. Chunks without a sequence skip the sentFlags check.
     */
    @Throws(InterruptedException::class)
    fun sendFrame(chunk: SegmentChunk?) {
        if (chunk == null) return
        if (chunk.sequence != null) {
            if (sentFlags[chunk.sequence.toInt()] != null) {
                AppLog.verbose(
                    TAG,
                    "Already sent frame " + chunk.sequence
                )
                return
            } else {
                segmentationHandler.stampWindowSlot(sentFlags, chunk.sequence)
            }
        }
        mcspCommunicationChannel.sendBlob(chunk.data, writeCallback)
        writeDoneSemaphore.acquire()
    }

    /**
     * Only clears running. A thread blocked in acquire or await exits after its next wake-up.
     */
    fun tearDown() {
        AppLog.debug(TAG, "tearDown()")
        running = false
    }

    /**
     * Takes one permit per queued frame and handles the frames one at a time.
     */
    private inner class InputHandler : Runnable {
        override fun run() {
            AppLog.debug(TAG, "InputHandlerRunnable run()")
            while (running) {
                try {
                    inputSemaphore.acquire()

                    processIncomingFrame()
                } catch (e: InterruptedException) {
                    // Interruption is only logged, and the loop continues while running is true.
                    AppLog.error(TAG, "InterruptedException")
                }
            }
            AppLog.debug(TAG, "Exiting InputHandlerRunnable")
        }
    }

    /**
     * Each pass blocks inside sendFrame or the condition wait of nextTransferState.
     */
    private inner class OutputHandler : Runnable {
        override fun run() {
            AppLog.debug(TAG, "OutputHandlerThread run()")
            while (running) {
                val receipt = nextTransferState()
                if (receipt != null) {
                    if (receipt.pendingBytes > 0) {
                        // The percentage is pendingBytes over dataFrames times getRemaining(0).
                        // For example, 300 bytes in 2 frames with 200 bytes each gives 300/400*100
                        // = 75.
                        val utilization =
                            (receipt.pendingBytes.toFloat()
                                    / (receipt.dataFrames * SegmentationFrame.getRemaining(0)) * 100).toInt()
                        AppLog.debug(
                            TAG,
                            "Sent one frame with size " + receipt.pendingBytes + ",sent frames= " + receipt.dataFrames
                                    + ", starvation=" + receipt.timestamp + " times and " + receipt.attempts
                                    + " ms, utilization " + utilization + "%"
                        )
                    }
                }
            }
        }
    }
}
