/*
 * Takes a push token from the "intent.extra.token" extra and, if a user is logged in, subscribes
 * that token for notifications through UserManager. The call is synchronous and runs on the
 * service's worker thread. createIntent builds the matching intent, so both ends must use the same
 * extra key.
 */
package com.bosch.ebike.app.firebase;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.util.AppLog;

/**
 * IntentService that receives a new generated firebase push notification ID.
 */
public class EbikePushIdRegistrationService extends IntentService {

    /**
     * Callers should build intents here so that the extra key matches the one read in
     * onHandleIntent.
     */
    public static Intent createIntent(Context context, String pushToken) {
        Intent intent = new Intent(context, EbikePushIdRegistrationService.class);
        intent.putExtra("intent.extra.token", pushToken);
        return intent;
    }

    private static final String TAG = EbikePushIdRegistrationService.class.getSimpleName();


    public EbikePushIdRegistrationService() {
        // The TAG string is passed to IntentService as the name of its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing token is ignored silently, with nothing logged.
        if (intent != null && intent.getStringExtra("intent.extra.token") != null) {
            final String token = intent.getStringExtra("intent.extra.token");
            UserManager userManager = AppServices.getInstance().getUserManager();

            if (UserManager.isLoggedIn(getApplicationContext())) {
                // This blocking call is acceptable because onHandleIntent runs off the main
                // thread. The result is only logged; a failure is not retried here.
                boolean sync = userManager.subscribeNotificationsSync(token);
                AppLog.debug(TAG, "Push id updated " + (sync ? "succeded" : "failed"));
            } else {
                // The token is not kept anywhere here, so it is lost for this service.
                AppLog.debug(TAG, "Ignoring new push token as user is not logged in");
            }
        }
    }
}
