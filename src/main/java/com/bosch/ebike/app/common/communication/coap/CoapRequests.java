/*
 * Turns app-level actions into ready-to-send CoAP requests, each addressed to MCSP channel 0.
 * Payloads are raw bytes or protobuf messages serialized to bytes. The request itself comes from
 * the shared CoapMessageFactory, which sets the id, token and content format. Only the location
 * update is non-confirmable; the others are confirmable, so CoapManager keeps their result
 * handlers until a matching response arrives.
 */
package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.communication.coap.protobuf.coap.DisablerServiceBuiRequestProtos;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.DisablerServiceBuiRequestProtos.DisablerServiceBuiRequest;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.NotificationProtos;
import com.bosch.ebike.app.common.communication.mcsp.ChannelId;
import com.bosch.ebike.app.common.util.AppLog;
import com.google.protobuf.ByteString;

import org.eclipse.californium.core.coap.Request;

import java.util.Arrays;

/**
 * The requests that the App can make.
 */
public class CoapRequests {

    /**
     * UNKNOWN has no protobuf counterpart, so createNotificationRequest returns null for it.
     */
    public enum NotificationKind {
        UNKNOWN,
        USER_MODIFIED,
        UDAMS_MODIFIED,
        ROUTES_MODIFIED,
        DESTINATIONS_MODIFIED,
        BATTERY_MODIFIED
    }

    private static final String logTag = "c";

    private final CoapMessageFactory messageFactory = CoapMessageFactory.getInstance();

    public CoapRequests() {
    }

    /**
     * @return a request for the ECHO resource; data longer than 64 KiB is truncated
     */
    public CoapRequest createEchoRequest(byte[] data) {
        // 64 * 1024 is 65536 bytes, so a 70000-byte array is cut to its first 65536 bytes. A null
        // array skips this check and goes to the POST unchanged.
        if ((data != null) && (data.length > 64 * 1024)) {
            AppLog.warn(logTag, "Too much Echo data - truncating");
            data = Arrays.copyOfRange(data, 0, 64 * 1024);
        }
        Request message = messageFactory.createPostRequest("v1/echo", data);
        return new CoapRequest(message, ChannelId.CHANNEL_0);
    }

    /**
     * @return the GET endpoints request
     */
    public CoapRequest createEndpointsRequest() {
        Request message = messageFactory.createGetRequest("endpoints");
        return new CoapRequest(message, ChannelId.CHANNEL_0);
    }

    /**
     * @return the notification request, or {@code null} if the notification kind is not known
     */
    public CoapRequest createNotificationRequest(NotificationKind notificationKind) {
        AppLog.warn(logTag, "PUT /notification ");
        // Stays null for UNKNOWN because the switch has no case or default for it.
        NotificationProtos.NotificationType  notificationType = null;
        switch (notificationKind) {
            case USER_MODIFIED: notificationType = NotificationProtos.NotificationType.USER_MODIFIED; break;
            case UDAMS_MODIFIED: notificationType = NotificationProtos.NotificationType.UDAMS_MODIFIED; break;
            case ROUTES_MODIFIED: notificationType = NotificationProtos.NotificationType.ROUTES_MODIFIED; break;
            case DESTINATIONS_MODIFIED: notificationType = NotificationProtos.NotificationType.DESTINATIONS_MODIFIED; break;
            case BATTERY_MODIFIED: notificationType = NotificationProtos.NotificationType.BATTERY_MODIFIED; break;
        }
        // Callers must handle a null return, which happens only for UNKNOWN.
        if (notificationType != null) {
            byte[] payload = NotificationProtos.Notification.newBuilder().setNotificationType(notificationType).build().toByteArray();
            Request message = messageFactory.createPutRequest("v1/notification", payload);
            return new CoapRequest(message, ChannelId.CHANNEL_0);
        }
        return null;
    }

    public CoapRequest createLocationRequest(LocationData data) {
        byte[] payload = LocationEncoder.encode(data);
        // Sent as NON, so CoapManager registers no result handler for it and a reply cannot be
        // matched.
        Request message = messageFactory.createNonConfirmablePutRequest("v1/location", payload);
        return new CoapRequest(message, ChannelId.CHANNEL_0);
    }

    public CoapRequest createDisablerServiceRequest(boolean active, String k0) {
        AppLog.debug(logTag, "PUT /disabler_service: " + active);
        // The string is stored as its UTF-8 bytes.
        ByteString k0Base64 = ByteString.copyFromUtf8(k0);
        // Defaults to deactivation; only active == true selects activation.
        DisablerServiceBuiRequest.RequestID requestID = DisablerServiceBuiRequest.RequestID.DEACTIVATE_SERVICE;
        if (active) {
            requestID = DisablerServiceBuiRequest.RequestID.ACTIVATE_SERVICE;
        }
        DisablerServiceBuiRequest request = DisablerServiceBuiRequest.newBuilder().setRequestType(requestID).setK0(k0Base64).build();
        Request message = messageFactory.createPutRequest("v1/disabler_service", request.toByteArray());
        return new CoapRequest(message, ChannelId.CHANNEL_0);
    }

    /**
     * Targets the same disabler_service resource as createDisablerServiceRequest but sets no k0
     * field. Here secondary == true maps to SOUND_ON and false to SOUND_OFF.
     */
    public CoapRequest createSoundRequest(boolean secondary) {
        AppLog.debug(logTag, "PUT /disabler_service sound: " + secondary);
        DisablerServiceBuiRequest.RequestID requestID = DisablerServiceBuiRequest.RequestID.SOUND_OFF;
        if (secondary) {
            requestID = DisablerServiceBuiRequest.RequestID.SOUND_ON;
        }
        DisablerServiceBuiRequest request = DisablerServiceBuiRequest.newBuilder().setRequestType(requestID).build();
        Request message = messageFactory.createPutRequest("v1/disabler_service", request.toByteArray());
        return new CoapRequest(message, ChannelId.CHANNEL_0);

    }
}
