/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is passed on to
 * EbikePushIdRegistrationService through startService, and the data map of each incoming message
 * is posted on the default EventBus as a PushMessageEvent. Both paths go through the application
 * context.
 */
package com.bosch.ebike.app.firebase;

import android.content.Intent;

import com.bosch.ebike.app.common.push.message.PushMessageEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

/**
 * Handle Push Notifications received from FCM.
 */
public class EbikeMessagingService extends FirebaseMessagingService {
    private static final String TAG = EbikeMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String refreshedToken) {
        AppLog.debug(TAG, "Received New Token");

        // The token travels as an intent extra, so registration runs in the IntentService and not
        // in this callback.
        Intent intent = EbikePushIdRegistrationService.createIntent(getApplicationContext(), refreshedToken);
        getApplicationContext().startService(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) {
            AppLog.warn(TAG, "Received empty push message.");
            return;
        }

        // Only the data payload is forwarded; nothing else in the RemoteMessage reaches
        // subscribers.
        Map<String, String> messageBody = message.getData();
        AppLog.debug(TAG, "Push Message Body: " + messageBody);
        if (messageBody != null) {
            // Only subscribers on the default EventBus that accept PushMessageEvent see the
            // payload.
            EventBus.getDefault().post(new PushMessageEvent(messageBody));
        }
    }
}
