package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.communication.mcsp.ChannelId;
import com.bosch.ebike.app.common.communication.mcsp.McspReceiver;
import com.bosch.ebike.app.common.communication.mcsp.McspSender;
import com.bosch.ebike.app.common.util.AppLog;

import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.network.serialization.DataSerializer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * CoAP manager handling outgoing CoAP messages and incoming CoAP messages.
 * For confirmable outgoing requests, the result handler is called when the
 * matching response arrives.
 */
public class CoapManager implements McspReceiver {

    private static final String logTag = "d";

    /**
     * Map of pending requests.
     */
    private final ConcurrentHashMap<Integer, CoapResultHandler> pendingRequests = new ConcurrentHashMap<>();

    /**
     * Serializes CoAP messages into the data sent over MCSP.
     */
    private final DataSerializer decoder = new DataSerializer();
    /**
     * Outgoing requests and replies to incoming requests both go out through this sender.
     */
    private final McspSender transport;
    private final ResponseHandler responseHandler;
    private final PacketFactory packetFactory;
    /**
     * Once set it is never cleared; after shutdown every send fails immediately and all received
     * data is dropped.
     */
    private boolean shutDown = false;

    public CoapManager(McspSender transport, ResponseHandler responseHandler, PacketFactory packetFactory) {
        this.transport = transport;
        this.responseHandler = responseHandler;
        this.packetFactory = packetFactory;
    }

    /**
     * Sends a request to the supplied channel.
     *
     * @param channelId     the id of the MCSP channel
     * @param message       the CoAP request
     * @param resultHandler handler for the result
     */
    public synchronized void sendRequest(ChannelId channelId, Request message,
                                         CoapResultHandler resultHandler) {

        // The handler runs synchronously on the caller's thread while this object's lock is held.
        if (shutDown) {
            // when shut down, just signal failure
            resultHandler.execute(CoapResult.Failure.INSTANCE);
            return;
        }

        // Only confirmable messages get a handler stored, keyed by message id. A second request
        // with the same id replaces the earlier handler, which is then never called.
        if (message.isConfirmable()) {
            // confirmable CoAP message - remember the callback
            pendingRequests.put(message.getMID(), resultHandler);
        }
        byte[] mcspData = decoder.serializeRequest(message);
        transport.send(channelId, mcspData);
    }

    public synchronized void shutdown() {

        // A second call does nothing, so each pending handler fails at most once.
        if (shutDown) {
            return;
        }
        AppLog.debug(logTag, "Tearing down CoAP manager with " +
                pendingRequests.size() + " pending request(s)");

        // we're no longer behind any promise ;-)
        shutDown = true;

        // inform all currently outstanding requests of the termination
        cancelPendingRequests();
    }

    /**
     * Handlers are told of failure before the map is cleared, so none is lost between the two
     * steps.
     */
    private void cancelPendingRequests() {
        // loop through all pending replies and signal failure
        for (CoapResultHandler resultHandler : pendingRequests.values()) {
            resultHandler.execute(CoapResult.Failure.INSTANCE);
        }

        // remove all pending replies, this CoAP driver can no longer handle replies!
        pendingRequests.clear();
    }

    private void sendResponse(CoapResponse response) {
        ChannelId channelId = response.getTransport();
        byte[] messageBytes = decoder.serializeResponse(response.getMessage());
        transport.send(channelId, messageBytes);
    }

    private void sendMessage(ChannelId channelId, Request m) {
        // A null result means no reply is sent for this request.
        CoapResponse reply = packetFactory.createPacket(channelId, m);
        if (reply != null) {
            sendResponse(reply);
        }
    }

    /**
     * The handler is looked up before dispatch and removed only afterwards. Responses with no
     * stored handler reach the dispatcher as null.
     */
    private void completeRequest(Response response) {
        // retrieve result handler from map
        CoapResultHandler resultHandler = pendingRequests.get(response.getMID());
        // delegate the dispatching to the ResponseDispatcher
        responseHandler.dispatch(response, resultHandler);
        // remove handler from the map - if there is one, that is
        pendingRequests.remove(response.getMID());
    }

    /**
     * This method is called when data was received
     *
     * @param channelId the MCSP channel the data arrived on
     * @param data      the received CoAP message bytes
     */
    @Override
    public synchronized void onReceive(ChannelId channelId, byte[] data) {

        // Data arriving after shutdown is dropped without any log entry.
        if (shutDown) {
            return;
        }
        if ((data == null) || (data.length == 0)) {
            AppLog.warn(logTag, "CoAP message doesn't contain any data");
            return;
        }
        final IncomingMessage incomingMessage = new IncomingMessage(data);
        if (incomingMessage.hasRequest()) {
            // This is a CoAP request.
            sendMessage(channelId, incomingMessage.getRequest());
        } else if (incomingMessage.hasResponse()) {
            completeRequest(incomingMessage.getResponse());
        } else {
            // Not reachable in practice, because the IncomingMessage constructor already throws
            // when the data is neither a request nor a response.
            throw new IllegalArgumentException();
        }
    }
}
