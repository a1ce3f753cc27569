/*
 * Multiplexes messages from eight numbered channels into frames for a SecureTransport, and splits
 * received frames back into per-channel messages. send appends a message to its channel's
 * SendQueue and schedules a task on the send executor. That task calls processSend until a frame
 * comes out empty or forceStop sets stopped. Each frame packs header-plus-segment pieces from
 * several channels, and the frame's completion callback reports blob progress to the
 * TransferListener. Incoming packets are copied and parsed on the receive executor, where segments
 * pile up in the channel's ReceiveBuffer until a segment flagged for ack completes the message for
 * onDataReceived.
 */
package com.bosch.ebike.app.common.communication.mcsp.framing;

import com.bosch.ebike.app.common.communication.mcsp.ChannelErrorListener;
import com.bosch.ebike.app.common.communication.mcsp.ChannelId;
import com.bosch.ebike.app.common.communication.mcsp.exception.ProtocolHandlerException;
import com.bosch.ebike.app.common.communication.mcsp.logging.ByteUtils;
import com.bosch.ebike.app.common.communication.mcsp.logging.LogSink;
import com.bosch.ebike.app.common.communication.mcsp.security.PacketListener;
import com.bosch.ebike.app.common.communication.mcsp.security.SecureTransport;
import com.bosch.ebike.app.common.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kotlin.Unit;

/**
 * This communication handles all different types of data being sent over
 * MCSP.
 * Currently, there are only 8 channels supported.
 */
public class McspLayer implements PacketListener {
    private static final String TAG = "d";
    private final LogSink log;
    private final SecureTransport transport;
    /**
     * When 1, each outgoing frame is zero-padded up to a multiple of the transport's payload
     * capacity; any other value sends frames at their natural length.
     */
    private final int padToBlock;
    private final ExecutorService sendExecutor;
    private final ExecutorService receiveExecutor;
    /**
     * Holds one queue for each ChannelId made in the constructor; this map's monitor also
     * serializes enqueue, processSend and the clearing in forceStop.
     */
    private final Map<ChannelId, SendQueue> sendQueues = new HashMap<>(8);
    private final Map<ChannelId, ReceiveBuffer> receiveBuffers = new HashMap<>(8);
    private ChannelErrorListener callback;
    private TransferListener transferListener;
    /**
     * Volatile so the drain loop in send sees a forceStop made on another thread and builds no
     * further frame.
     */
    private volatile boolean stopped = false;
    /**
     * A single meter shared by all channels: it starts at the first non-final segment received and
     * is cleared when a message completes, and it only feeds the logged rate.
     */
    private RateMeter rateMeter;
    /**
     * Keyed by channel value, it tracks messages that need more than one segment; an entry whose
     * length is 0 is finished and gets replaced by the next message.
     */
    private Map<Integer, BlobTransfer> blobs = new HashMap<>();
    /**
     * Messages sent whole in one segment, finished after the next send completion.
     */
    private List<BlobTransfer> completedBlobs = new ArrayList<>();

    public McspLayer(final int padToBlock,
                     final LogSink logSink,
                     final SecureTransport secureTransport,
                     final ExecutorService sendExecutor,
                     final ExecutorService receiveExecutor) {
        this.padToBlock = padToBlock;
        this.log = logSink;
        this.transport = secureTransport;
        this.sendExecutor = sendExecutor;
        this.receiveExecutor = receiveExecutor;

        // Only channels 0 to 7 get a queue and a receive buffer.
        for (int i = 0; i < 8; i++) {
            sendQueues.put(new ChannelId(i), new SendQueue());
            receiveBuffers.put(new ChannelId(i), new ReceiveBuffer());
        }
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Allow the user of this class to set a callback object for handling the events this class sends
     *
     * @param callback for send and receive failures
     */
    public McspLayer setCallback(final ChannelErrorListener callback) {
        this.callback = callback;
        return this;
    }

    public McspLayer setTransferListener(final TransferListener transferListener) {
        this.transferListener = transferListener;
        return this;
    }

    /**
     * Don't send anything, don't receive anything, just stop.
     */
    public void forceStop() {
        log.debug(TAG, "forceStopSendingAndReceiving(), sendContexts: " + sendQueues.size() + ", sendContexts: " + receiveBuffers);
        stopped = true;
        // shutdownNow drops tasks that are still queued, so packets and sends already scheduled
        // are discarded.
        sendExecutor.shutdownNow();
        receiveExecutor.shutdownNow();
        // Clears both maps under the lock processSend holds, so a frame being built is finished
        // before the queues vanish.
        synchronized (sendQueues) {
            sendQueues.clear();
            receiveBuffers.clear();
        }
    }

    @Override
    public void onPacketReceived(final byte[] packet) {
        // Copies the packet before scheduling because the caller may reuse its buffer
        // after this returns.
        final byte[] packetCopy = Arrays.copyOf(packet, packet.length);
        receiveExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    processReceivedData(packetCopy);
                } catch (ProtocolHandlerException e) {
                    log.error(getTag(), e.getMessage());
                    callback.onReceiveFailed(2, e.getMessage(), null);
                }
            }
        });
    }

    public void send(ChannelId channelId, byte[] data) {
        enqueue(channelId, data);

        // A task that finds every queue empty builds an empty frame and exits at once, so extra
        // tasks from repeated calls cost one pass.
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loops while a frame was produced, so one task can drain messages larger than
                    // a single frame.
                    while (!stopped && processSend()) {
                        log.debug(getTag(), "More data available to send on MCSP layer 2");
                    }
                } catch (ProtocolHandlerException e) {
                    AppLog.error(getTag(), e.getMessage());
                    callback.onSendFailed(2, e.getMessage(), null);
                }
            }
        });
    }

    /**
     * Only queues the data, and nothing goes out until a drain task scheduled by send runs; the
     * channel must be one of the eight made in the constructor.
     */
    public void enqueue(ChannelId channel, byte[] data) {
        synchronized (sendQueues) {
            sendQueues.get(channel).pending.add(data);
        }
    }

    /**
     * Builds and sends at most one frame and returns whether it held anything. Channels are
     * visited in the map's iteration order, and each may fill the capacity minus the bytes
     * reserved for channels with a higher index. Example: if the only higher-index channels hold
     * 100 and 10 pending bytes and have shares of 32 and 16, then 32 + 10 = 42 bytes are kept free
     * for them.
     */
    private boolean processSend() throws ProtocolHandlerException {
        AppLog.debug(TAG, "processSend");
        // The capacity is only an initial size hint; the stream grows if needed.
        ByteArrayOutputStream outgoingPayload =
                new ByteArrayOutputStream(PacketHeader.headerSize() + 2047);
        int lastHeaderIndex = -1;
        int bytesLeft = 0;

        synchronized (sendQueues) {
            Map<ChannelId, Integer> pendingBytes = pendingByChannel();

            for (ChannelId channel : sendQueues.keySet()) {
                SendQueue queue = sendQueues.get(channel);

                int bytesAhead = bytesAhead(channel, pendingBytes);
                int channelCapacity = transport.getPayloadCapacity() - bytesAhead;
                // Keeps taking segments from this channel while it has a current or queued message
                // and canFit still leaves room for a header plus data.
                while ((!queue.pending.isEmpty() || queue.data.length > 0)
                        && canFit(outgoingPayload.size(), channelCapacity)) {
                    // Once the current message is fully framed, the next queued one becomes
                    // current; with nothing queued the queue is reset to empty, which ends the
                    // loop.
                    if (queue.remaining() == 0) {
                        if (queue.data.length > 0) {
                            log.debug(TAG, "[END] Completed dispatching of " + queue.data.length + " bytes on channel " + channel.getValue() + " : " + ByteUtils.truncate(queue.data, 20));
                        }
                        byte[] nextData = queue.pending.poll();
                        if (nextData != null) {
                            log.debug(TAG, "[BEGIN] Prepare next coap command on channel " + channel.getValue() + ", size: " + nextData.length);
                            queue.setData(nextData);
                        } else {
                            queue.clear();
                        }
                    }

                    if (queue.data.length > 0) {
                        // Cuts the segment to what fits after its 2-byte header: with 100 bytes
                        // free and 300 remaining, 98 bytes go out and the message continues in a
                        // later frame.
                        int available = channelCapacity - outgoingPayload.size();
                        int bytesToTake = queue.data.length - queue.offset;
                        if (bytesToTake + PacketHeader.headerSize() > available) {
                            bytesToTake = available - PacketHeader.headerSize();
                        }

                        int nextOffset = queue.offset + bytesToTake;
                        // Only the segment that ends a message asks for an ack, and the receiver
                        // uses that flag to deliver the assembled message.
                        boolean needAck = nextOffset == queue.data.length;

                        // Every header starts with the more flag set; only the last one in the
                        // frame is cleared after the loop.
                        PacketHeader header = new PacketHeader(channel, bytesToTake, true, needAck);

                        lastHeaderIndex = outgoingPayload.size();

                        try {
                            outgoingPayload.write(header.toBytes());
                            outgoingPayload.write(Arrays.copyOfRange(queue.data, queue.offset, nextOffset));
                            // A message that fits entirely in its first segment goes straight to
                            // completedBlobs. A longer one creates or updates a BlobTransfer so
                            // progress can be reported after each frame, and its start time is
                            // reset when a new message begins at offset 0.
                            BlobTransfer blob = blobs.get(channel.getValue());
                            if (blob == null || blob.length == 0) {
                                if (queue.data.length <= bytesToTake) {
                                    completedBlobs.add(new BlobTransfer(channel, nextOffset, queue.data.length));
                                } else {
                                    blobs.put(channel.getValue(), new BlobTransfer(channel, nextOffset, queue.data.length));
                                }
                            } else {
                                blob.offset = nextOffset;
                                blob.length = queue.data.length;
                                if (queue.offset == 0) {
                                    blob.startTime = System.currentTimeMillis();
                                }
                            }
                        } catch (IOException e) {
                            log.error(TAG, "ERROR! Failed to serialize PrioritizationHeader.");
                            e.printStackTrace();
                        }

                        // Advancing the offset is what lets remaining() reach 0 and pull the next
                        // message on a following pass.
                        queue.offset = nextOffset;
                        bytesLeft += queue.remaining();
                    }
                }
            }
        }

        if (outgoingPayload.size() > 0) {
            byte[] payloadData = outgoingPayload.toByteArray();

            // the last header of the frame clears the "more" flag
            if (lastHeaderIndex > -1) {
                // Bit 0x80 of a header's first byte is the more flag; clearing it on the last
                // header stops the receiver's parse loop, so trailing padding is never read as a
                // header.
                payloadData[lastHeaderIndex] = (byte) (0x7F & payloadData[lastHeaderIndex]);
            }

            // Example: capacity 256 and a 200-byte frame give 56 bytes of padding, which
            // Arrays.copyOf fills with zeros.
            if (padToBlock == 1 && (payloadData.length % transport.getPayloadCapacity()) > 0) {
                int padLength = transport.getPayloadCapacity()
                        - (payloadData.length % transport.getPayloadCapacity());

                payloadData = Arrays.copyOf(payloadData,
                        payloadData.length + padLength);
            }
            log.debug(TAG, "[SEND] Preparing coap data (via security layer) [" + ByteUtils.truncate(payloadData, 20) + "], length:" + payloadData.length + " bytes left: " + bytesLeft);
            // Progress and completion callbacks run only when the transport invokes this
            // completion lambda.
            transport.sendBlob(
                    payloadData, () -> onSendComplete());
        }
        // An empty frame returns false and ends the drain loop in send.
        return outgoingPayload.size() > 0;
    }

    /**
     * Returns Unit so it can serve as the completion lambda handed to sendBlob.
     */
    private Unit onSendComplete() {
        reportBlobProgress();
        finishCompletedBlobs();
        return Unit.INSTANCE;
    }

    /**
     * Finishes multi-segment blobs whose offset has reached their length and reports the offset of
     * the rest; entries with length 0 are already finished and are skipped.
     */
    private void reportBlobProgress() {
        for (BlobTransfer blob : blobs.values()) {
            if (blob.length > 0) {
                if (blob.offset >= blob.length) {
                    finishBlob(blob);
                } else {
                    if (transferListener != null) {
                        transferListener.onBlobProgress(blob.channel, blob.length, blob.offset);
                    }
                }
            }
        }
    }

    /**
     * Setting length to 0 marks the entry finished, so it is not reported again and processSend
     * starts a fresh entry for the channel's next message.
     */
    private void finishBlob(BlobTransfer blob) {
        int sendingTime = (int) (System.currentTimeMillis() - blob.startTime);
        AppLog.debug(TAG, "Finished sending blob with size " + blob.length + ", rate  " + ByteUtils.transferRate(blob.length, sendingTime) + " KiB/s");
        if (transferListener != null) {
            transferListener.onBlobFinished(blob.channel, blob.length);
        }
        blob.length = 0;
    }

    private void finishCompletedBlobs() {
        for (BlobTransfer blob : completedBlobs) {
            finishBlob(blob);
        }
        completedBlobs.clear();
    }

    /**
     * Sums the capped pending bytes of every channel whose index is greater than the given one;
     * that many bytes stay reserved in the frame for them.
     */
    private int bytesAhead(ChannelId channel, Map<ChannelId, Integer> pendingByChannel) {
        int total = 0;
        for (ChannelId i : sendQueues.keySet()) {
            if (i.getIndex() > channel.getIndex()) {
                total += pendingByChannel.get(i);
            }
        }
        return total;
    }

    private Map<ChannelId, Integer> pendingByChannel() {
        Map<ChannelId, Integer> result = new HashMap<>(8);
        for (ChannelId channel : sendQueues.keySet()) {
            result.put(channel, pendingBytes(channel));
        }
        return result;
    }

    /**
     * Counts the rest of the current message plus the next queued one, capped at the channel's
     * share; for example, 100 remaining and 50 queued with a share of 32 yields 32.
     */
    private int pendingBytes(ChannelId channel) {
        SendQueue queue = sendQueues.get(channel);
        byte[] nextData = queue.pending.peek();
        int nextLength = nextData == null ? 0 : nextData.length;
        int pendingBytes = queue.remaining() + nextLength;
        if (pendingBytes > 0) {
            return Math.min(pendingBytes, channelShare(channel));
        }
        return 0;
    }

    /**
     * Channel 0 may reserve half the capacity, 1 an eighth, 2 a sixteenth and all others a
     * thirty-second; with 256 bytes that is 128, 32, 16 and 8.
     */
    private int channelShare(ChannelId channel) {
        int size;
        switch (channel.getValue()) {
            case 0:
                size = transport.getPayloadCapacity() / 2;
                break;
            case 1:
                size = transport.getPayloadCapacity() / 8;
                break;
            case 2:
                size = transport.getPayloadCapacity() / 16;
                break;
            default:
                size = transport.getPayloadCapacity() / 32;
        }
        return size;
    }

    /**
     * Walks a received frame header by header, appending each segment to its channel's buffer, and
     * stops after a header whose more flag is clear.
     */
    private void processReceivedData(final byte[] payload)
            throws ProtocolHandlerException {

        PacketHeader rxHeader;
        int payloadOffset = 0;

        log.debug(TAG, "processReceivedData() with size: " + payload.length + " : " + ByteUtils.truncate(payload, 30));

        do {
            // The header is parsed from all unread bytes, so a remainder shorter than 2 or longer
            // than 2047 bytes makes the constructor throw and fails the whole packet.
            byte[] headerData = Arrays.copyOfRange(payload, payloadOffset, payload.length);
            rxHeader = new PacketHeader(headerData);
            log.debug(TAG, "... processReceivedData(): received header [" + rxHeader.getLength() + "] on channel " + rxHeader.getChannel().getValue());
            int headerLength = PacketHeader.headerSize();
            payloadOffset += headerLength;

            byte[] segment = Arrays.copyOfRange(payload, payloadOffset, payloadOffset + rxHeader.getLength());
            log.debug(TAG, "... processReceivedData(): ... with payloadsize " + segment.length);
            payloadOffset += rxHeader.getLength();

            ReceiveBuffer context = receiveBuffers.get(rxHeader.getChannel());
            if (context != null) {
                context.data = ByteUtils.concat(context.data, segment);

                // An ack-requested segment ends the message: a copy is delivered and the buffer is
                // cleared before the listener runs, so the listener may keep the array.
                if (rxHeader.isAckRequested()) {
                    String rateStr = "";
                    if (rateMeter != null) {
                        rateStr = " at rate " + ByteUtils.transferRate(rateMeter.bytesBeyond(context.data.length), rateMeter.elapsedMillis()) + " : ";
                        rateMeter = null;
                    }
                    log.debug(TAG, "... processReceivedData(): onReceiveComplete " + context.data.length + " bytes: " + rxHeader.getChannel().getValue() + rateStr + ByteUtils.truncate(context.data, 20));

                    byte[] out = Arrays.copyOf(context.data, context.data.length);
                    context.clear();

                    if (transferListener != null) {
                        transferListener.onDataReceived(rxHeader.getChannel(), out);
                    }
                } else {
                    log.debug(TAG, "... processReceivedData(): waiting for more data on channel: " + rxHeader.getChannel().getValue() + ", " + context.data.length);
                    // Starts timing at the first partial segment, recording how many bytes were
                    // already buffered.
                    if (rateMeter == null) {
                        rateMeter = new RateMeter(context.data.length);
                    }
                }
            } else {
                // The offset has already moved past this segment, so parsing continues with the
                // next header.
                AppLog.warn(TAG, "Context is null - ignoring");
            }

        } while (rxHeader.isMore());
        log.debug(TAG, "........Done processReceivedData()");
    }

    /**
     * True while more than a header plus one byte remain: with a capacity of 256 the frame may
     * grow to 252 bytes, leaving at least 4 free.
     */
    private boolean canFit(int size, int channelCapacity) {
        return size < (channelCapacity - (PacketHeader.headerSize() + 1));
    }

    /**
     * Every callback is skipped when no listener is set; blob callbacks come from onSendComplete
     * and onDataReceived from the receive executor.
     */
    public interface TransferListener {
        void onBlobProgress(ChannelId channel, int length, int offset);

        void onBlobFinished(ChannelId channel, int length);

        void onDataReceived(ChannelId channel, byte[] data);
    }

    /**
     * offset counts the bytes of the message handed to the transport so far; a length of 0 marks
     * the entry finished.
     */
    private class BlobTransfer {
        public ChannelId channel;
        public int offset;
        public int length;
        public long startTime;

        public BlobTransfer(ChannelId channel, int offset, int length) {
            this.channel = channel;
            this.offset = offset;
            this.length = length;
            this.startTime = System.currentTimeMillis();
        }
    }

    /**
     * totalLength is the byte count already buffered when the meter started, so bytesBeyond gives
     * the bytes received since then.
     */
    private class RateMeter {
        private long startTime = System.currentTimeMillis();
        private int totalLength;

        public RateMeter(int totalLength) {
            this.totalLength = totalLength;
        }

        public int bytesBeyond(int offset) {
            return offset - totalLength;
        }

        public int elapsedMillis() {
            return (int) (System.currentTimeMillis() - startTime);
        }
    }
}
