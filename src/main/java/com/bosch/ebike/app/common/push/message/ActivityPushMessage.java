/*
 * Wraps the push data map for the activity message types. It keeps the same map instance rather
 * than a copy and exposes it only through toString.
 */
package com.bosch.ebike.app.common.push.message;

import java.util.Map;

public class ActivityPushMessage {
    private final Map<String, String> payload;

    public ActivityPushMessage(PushMessageEvent pushMessageEvent) {
        payload = pushMessageEvent.getData();
    }

    @Override
    public String toString() {
        return "ActivityPushMessage{" +
               "payload=" + payload +
               '}';
    }
}
