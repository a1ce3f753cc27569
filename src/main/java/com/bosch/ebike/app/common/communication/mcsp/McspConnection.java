/*
 * Builds and wires the MCSP stack for one connection on top of a McspCommunicationChannel.
 * Outgoing data passes from send into McspLayer, then SecurityLayer, which hands each encoded
 * packet to the SegmentationHandler, whose segments go to the McspTransferManager holding the
 * wrapped channel. Incoming frames take the reverse path up to McspLayer, which hands payloads to
 * the McspReceiver and reports send progress to the send listeners. Every layer error detaches the
 * wrapped channel and clears the incoming queue before the error listeners hear of it.
 */
package com.bosch.ebike.app.common.communication.mcsp;

import com.bosch.ebike.app.bss.messageprotection.MessageCipher;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.ble.McspMetaData;
import com.bosch.ebike.app.common.communication.mcsp.framing.McspLayer;
import com.bosch.ebike.app.common.communication.mcsp.logging.AppLogSink;
import com.bosch.ebike.app.common.communication.mcsp.logging.ByteUtils;
import com.bosch.ebike.app.common.communication.mcsp.security.SecurityLayer;
import com.bosch.ebike.app.common.communication.mcsp.segmentation.DataAvailableListener;
import com.bosch.ebike.app.common.communication.mcsp.segmentation.ReceiveListener;
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentationError;
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentationFrame;
import com.bosch.ebike.app.common.communication.mcsp.segmentation.SegmentationHandler;
import com.bosch.ebike.app.common.location.FotaRequestEvent;
import com.bosch.ebike.app.common.location.LocationProgress;
import com.bosch.ebike.app.common.util.AppLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class McspConnection implements McspSender {

    private static final String TAG = "c";

    private final McspLayer transport;
    private final CodecWrapper channel;
    private final SecurityLayer messageCodec;
    private final SegmentationHandler segmenter;
    private final McspTransferManager reassembler;

    private final Set<McspSendListener> sendListeners = new HashSet<>();
    /**
     * Copy-on-write, so failure notifications iterate a snapshot and can run while listeners are
     * added; reset clears it.
     */
    private final List<ChannelErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    /**
     * Set through setReceiver; the transfer callback calls it without a null check, so it must be
     * set before data arrives.
     */
    private McspReceiver receiver;
    /**
     * Latest FotaRequestEvent from the event bus; only channel 2 progress uses it.
     */
    private FotaRequestEvent fotaRequest;

    static String getTag() {
        return TAG;
    }

    public McspConnection(McspCommunicationChannel channel,
                          MessageCipher messageCipher,
                          McspMetaData metaData) {
        this.channel = new CodecWrapper(channel);

        AppLogSink byteArrayLogging = new AppLogSink();

        // The segmenter and SecurityLayer are both sized to the server MTU from the metadata; the
        // segmenter and McspLayer also get the server version.
        segmenter = new SegmentationHandler(metaData.getServerVersion(), metaData.getServerMTUSize(), false);
        reassembler = new McspTransferManager(segmenter, this.channel);
        messageCodec = new SecurityLayer(byteArrayLogging, messageCipher, metaData.getServerMTUSize());
        // McspLayer gets two separate single-thread executors, so the work queued on each runs one
        // task at a time, in order.
        transport = new McspLayer(metaData.getServerVersion(),
                byteArrayLogging,
                messageCodec,
                Executors.newSingleThreadExecutor(),
                Executors.newSingleThreadExecutor());

        // Shared by SecurityLayer and McspLayer, so a failure in either goes through
        // notifySendFailed or notifyReceiveFailed and detaches the channel.
        ChannelErrorListener errorListener = new ChannelErrorListener() {
            @Override
            public void onSendFailed(int errorType, String message, ChannelId channelId) {
                notifySendFailed(errorType, message, channelId);
            }

            @Override
            public void onReceiveFailed(int errorType, String message, ChannelId channelId) {
                notifyReceiveFailed(errorType, message, channelId);
            }
        };

        // Frames arriving on the wrapped channel are fed to the transfer manager.
        this.channel.setListener(reassembler);
        segmenter.setReceiveListener(new ReceiveListener() {
            @Override
            public void onDataReceived(byte[] data) {
                messageCodec.receivePacket(data);
            }

            @Override
            public void onError(SegmentationError error) {
                AppLog.error(getTag(), "Error receiving on segmentation layer: " + error.getMessage());
                // Segmentation errors carry no channel, so they are reported as receive failures
                // of type 1 on channel 0.
                notifyReceiveFailed(1, error.getMessage(), ChannelId.CHANNEL_0);
            }
        });
        // Outgoing segments from the segmenter go to the transfer manager, which was built with
        // the wrapped channel.
        segmenter.setSendListener(reassembler);
        messageCodec.setSecurityLayerReceivedPacketListener(transport);
        // Encoded packets from SecurityLayer are handed to the segmenter, together with a callback
        // for when that blob has been segmented.
        messageCodec.setSegmentationTransferProtocol(this::sendWithCallback);
        messageCodec.setErrorListener(errorListener);
        transport.setCallback(errorListener)
                .setTransferListener(new McspLayer.TransferListener() {
                    @Override
                    public void onDataReceived(ChannelId channelId, byte[] data) {
                        receiver.onReceive(channelId, data);
                        AppLog.debug(getTag(), "receive, channel: " + channelId.getValue() + ", data: " + ByteUtils.truncate(data, 20));
                    }

                    @Override
                    public void onBlobFinished(ChannelId channelId, int length) {
                        AppLog.debug(getTag(), "onSendComplete of " + length + " bytes");
                        synchronized (sendListeners) {
                            for (McspSendListener sendListener : sendListeners) {
                                sendListener.onSendComplete(channelId, length);
                            }
                        }
                    }

                    @Override
                    public void onBlobProgress(ChannelId channelId, int totalSize, int sentBytes) {
                        AppLog.debug(getTag(), "onSendProgress " + sentBytes + " of " + totalSize + " bytes");
                        // Only channel 2 progress becomes a LocationProgress event, offset by the
                        // FOTA request's starting offset; e.g. firmware size 1000, offset 400 and
                        // 100 bytes sent posts 500 of 1000.
                        if (channelId.getValue() == ChannelId.CHANNEL_2.getValue()) {
                            if (fotaRequest != null) {
                                LocationProgress locationProgress = new LocationProgress(fotaRequest.getFirmwareSize(), fotaRequest.getOffset() + sentBytes);
                                AppServices.getInstance().getEventBus().post(locationProgress);
                            } else {
                                AppLog.debug(getTag(), "Could not deliver fota progress - no request event");
                            }
                        }
                        synchronized (sendListeners) {
                            for (McspSendListener sendListener : sendListeners) {
                                sendListener.onSendProgress(channelId, totalSize, sentBytes);
                            }
                        }
                    }
                });
        // Registers for FotaRequestEvent. reset unregisters this instance again.
        EventBus.getDefault().register(this);
    }

    /**
     * Adapts SecurityLayer's send hook to the segmenter's sendBlob; the callback is passed on
     * unchanged.
     */
    private void sendWithCallback(byte[] data, Function0<Unit> onSegmentationFinished) {
        segmenter.sendBlob(data, onSegmentationFinished);
    }

    public McspSender setReceiver(McspReceiver receiver) {
        this.receiver = receiver;
        return this;
    }

    /**
     * Delivered on the main thread; each new event replaces the previous one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFotaRequestEvent(FotaRequestEvent requestEvent) {
        fotaRequest = requestEvent;
    }

    @Override
    public void send(ChannelId channelId, byte[] data) {
        // Enters the stack at McspLayer; progress and completion come back through the transfer
        // callbacks.
        transport.send(channelId, data);
    }

    public void addErrorListener(ChannelErrorListener callback) {
        errorListeners.add(callback);
    }

    /**
     * Detaches before notifying, so no further frames are sent or forwarded while listeners react;
     * receive failures follow the same order.
     */
    private void notifySendFailed(int type, String message, ChannelId channelId) {
        detachListeners();
        AppLog.error(TAG, "Send failed, channel: " + channelId + ", error: " + type + ", message: " + message);
        for (ChannelErrorListener listener : errorListeners) {
            listener.onSendFailed(type, message, channelId);
        }
    }

    private void notifyReceiveFailed(int type, String message, ChannelId channelId) {
        detachListeners();
        AppLog.error(TAG, "Receive failed, channel: " + channelId + ", error: " + type + ", message: " + message);
        for (ChannelErrorListener listener : errorListeners) {
            listener.onReceiveFailed(type, message, channelId);
        }
    }

    /**
     * Unhooks the wrapper, the incoming queue, the segmenter's listeners, McspLayer, the error
     * listeners and the event bus registration, tearing the transfer manager down last; the
     * receiver and send listeners are left as they are.
     */
    public void reset() {
        detachListeners();

        segmenter.setReceiveListener((ReceiveListener) null);
        segmenter.setSendListener((DataAvailableListener) null);

        transport.forceStop();
        errorListeners.clear();
        EventBus.getDefault().unregister(this);

        reassembler.tearDown();
    }

    /**
     * Dropping the wrapper's channel reference makes it ignore sends and incoming frames from then
     * on; queued incoming data in the transfer manager is discarded.
     */
    private void detachListeners() {
        channel.detach();
        reassembler.clearIncomingQueue();
    }

    /**
     * Forwards to the wrapped channel until detached; afterwards sends and received frames are dropped.
     */
    private static class CodecWrapper implements McspCommunicationChannel {
        /**
         * Null once detached; both directions check it, so detaching silences the wrapper without
         * touching the real channel's listener.
         */
        private McspCommunicationChannel codec;
        private ChannelListener listener;

        CodecWrapper(McspCommunicationChannel channel) {
            this.codec = channel;
            // The wrapper registers on the real channel only once, here; setListener later just
            // changes the forwarding target, and frames arriving before a target is set are
            // dropped.
            this.codec.setListener(new ChannelListener() {
                @Override
                public void onFrameReceived(byte[] frameData) {
                    if (codec != null && listener != null) {
                        listener.onFrameReceived(frameData);
                    }
                }
            });
        }

        @Override
        public ChannelListener getListener() {
            return listener;
        }

        @Override
        public void setListener(ChannelListener listener) {
            this.listener = listener;
        }

        @Override
        public void sendBlob(byte[] data, Function1<? super SegmentationFrame, Unit> onSendingFinished) {
            if (codec != null) {
                codec.sendBlob(data, onSendingFinished);
            }
        }

        void detach() {
            codec = null;
        }
    }
}
