/*
 * Turns a generic push message into a typed event. The handler reads the payload's type entry and
 * reposts the message on the same bus. For most types it wraps the message in a type-specific
 * class; for one type it posts a shared DefaultHolder instance. The constructor does not register
 * it on the bus, so it receives events only once registered elsewhere.
 */
package com.bosch.ebike.app.common.push;

import com.bosch.ebike.app.common.push.message.ActivityPushMessage;
import com.bosch.ebike.app.common.push.message.DefaultHolder;
import com.bosch.ebike.app.common.push.message.IotPermissionsPushMessageEvent;
import com.bosch.ebike.app.common.push.message.LocationPushMessage;
import com.bosch.ebike.app.common.push.message.PushMessageEvent;
import com.bosch.ebike.app.common.push.message.RoutePushMessage;
import com.bosch.ebike.app.common.push.message.SystemPushMessageEvent;
import com.bosch.ebike.app.common.push.message.UserPushMessage;
import com.bosch.ebike.app.common.util.AppLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PushMessageHandler {
    private static final String TAG = "a";
    private final EventBus eventBus;


    public PushMessageHandler(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * No thread mode is given, so EventBus runs this on the posting thread.
     */
    @Subscribe
    public void onPushMessageEvent(PushMessageEvent pushMessageEvent) {
        // Messages without a type entry are dropped silently, without the log line the default
        // case writes.
        if (pushMessageEvent.getData().containsKey("type")) {
            String type = pushMessageEvent.getData().get("type");

            switch (type) {
                // Several types share one wrapper. The wrapper keeps the whole payload, so
                // receivers can still tell the original type apart.
                case "DEVICE_CHANGED":
                case "CUSTOM_RIDE_MODE_CHANGED":
                case "CUSTOM_SCREEN_CHANGED":
                    eventBus.post(new SystemPushMessageEvent(pushMessageEvent));
                    break;
                case "IOT_PERMISSIONS_CHANGED":
                    eventBus.post(new IotPermissionsPushMessageEvent(pushMessageEvent));
                    break;
                case "BUI_ROLLOUT_SECURITY_TOKEN_POPULATED":
                    // This type posts one shared instance and drops the payload.
                    eventBus.post(DefaultHolder.INSTANCE);
                    break;
                case "LOCATION_CREATED":
                case "LOCATION_UPDATED":
                case "LOCATION_DELETED":
                    eventBus.post(new LocationPushMessage(pushMessageEvent));
                    break;
                case "USER_PROFILE_CHANGED":
                    eventBus.post(new UserPushMessage(pushMessageEvent));
                    break;
                case "ROUTE_CREATED":
                case "ROUTE_DELETED":
                case "ROUTE_UPDATED":
                    eventBus.post(new RoutePushMessage(pushMessageEvent));
                    break;
                case "ACTIVITIES_CREATED":
                case "ACTIVITIES_CHANGED":
                    eventBus.post(new ActivityPushMessage(pushMessageEvent));
                    break;
                // Unknown types are only logged; nothing is posted.
                default:
                    AppLog.debug(TAG, "Unknown/unhandled push message: " + type);
                    break;
            }
        }
    }
}
