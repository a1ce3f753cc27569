/*
 * Answers CoAP requests whose payload is an Activity protobuf. createResponse parses it, takes the
 * nested activity bytes and hands them to the executor, then replies CREATED at once. On the
 * executor, storeActivity queues the bytes under the current user's id in the persister, and it
 * posts an event on the bus only when queueing succeeds. The reply does not wait for the storage
 * outcome. A payload that fails to parse gets BAD_REQUEST with a text body.
 */
package com.bosch.ebike.app.common.bui;

import android.content.Context;

import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory;
import com.bosch.ebike.app.common.communication.coap.CoapRequest;
import com.bosch.ebike.app.common.communication.coap.CoapResponse;
import com.bosch.ebike.app.common.communication.coap.CoapRouter;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.ActivityProtos;
import com.bosch.ebike.app.common.model.event.Placeholder;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.util.AppLog;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Response;
import org.greenrobot.eventbus.EventBus;

/**
 * Handles requests for the upload of a new activity record
 */
public class ActivityUploadHandler implements CoapRouter.EndpointHandler {
    private static final String TAG = "a";
    /**
     * Shared factory instance, used here only for error replies.
     */
    private final CoapMessageFactory messageFactory = CoapMessageFactory.getInstance();
    private final UserManager userManager;
    private final Persister activityStore;
    private final ScheduledExecutorService executor;
    private final EventBus eventBus;
    private final Context context;

    public ActivityUploadHandler(final UserManager userManager,
                                 final Persister activityStore,
                                 final ScheduledExecutorService executor,
                                 final EventBus eventBus,
                                 final Context context) {
        this.userManager = userManager;
        this.activityStore = activityStore;
        this.executor = executor;
        this.eventBus = eventBus;
        this.context = context;
    }

    /**
     * Parses the received activity and queues it for storage in the background.
     */
    @Override
    public CoapResponse createResponse(final CoapRequest request) {
        AppLog.debug(TAG, "Received activity data:");
        try {
            // The nested activity message is serialized back to bytes, and those bytes, not the
            // raw payload, are what gets queued.
            final ActivityProtos.Activity activity = ActivityProtos.Activity.parseFrom(request.getMessage().getPayload());
            final byte[] activityData = activity.getActivity().toByteArray();
            if (activityData == null) {
                return buildResponse(request, CoAP.ResponseCode.BAD_REQUEST, "Malformed request");
            }
            // Storing runs as a task on the executor so the reply is not held up, and the task's
            // result is never awaited.
            executor.execute(() -> storeActivity(activityData, activity));
        } catch (InvalidProtocolBufferException e) {
            AppLog.error(TAG, "InvalidProtocolBufferException, Failed to deserialize " + request, e);
            return buildResponse(request, CoAP.ResponseCode.BAD_REQUEST, "Malformed request");
        }
        // CREATED is sent as soon as the task is submitted, before it runs.
        return new CoapResponse(CoapMessageFactory.getInstance().createResponse(request.getMessage(), CoAP.ResponseCode.CREATED), request.getTransport());
    }

    private void storeActivity(final byte[] activityData, final ActivityProtos.Activity activity) {
        User currentUser = userManager.getCurrentUser();
        // With no current user, or a user without an id, the activity is dropped with no log entry
        // and no event.
        if (currentUser == null || currentUser.getUserId() == null) {
            return;
        }
        boolean queued = activityStore.queueActivityUpload(currentUser.getUserId(), activityData);
        // The bus event is posted only when the persister reports the row as queued.
        if (queued) {
            eventBus.post(new Placeholder());
        }
        AppLog.debug(TAG, "Activity stored " + queued);
    }

    /**
     * Builds an error reply whose body is the given text, sent back on the request's transport.
     */
    private CoapResponse buildResponse(final CoapRequest request, final CoAP.ResponseCode status, final String error) {
        final Response msg = messageFactory.createResponseWithText(request.getMessage(), status, error);
        return new CoapResponse(msg, request.getTransport());
    }
}
