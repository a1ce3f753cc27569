package com.bosch.ebike.app.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.PreferenceStorage;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Picks the Firebase app that matches the stored REST environment and requests its notification
 * token.
 */
public class PushTokenRegistrar {

    private static final String TAG = "b";

    /**
     * Retrieves the stored environment URL and picks the Firebase app named after its host
     * (creating it if needed) to request a notification token via callbackListener.
     *
     * @param context       android context
     * @param callbackLitener Will be called to provide notification token or possible error.
     */
    public static void registerToken(Context context, OnSuccessListener<InstanceIdResult> callbackLitener) {
        // if no Firebase app has been configured, skip configuration
        if (FirebaseApp.getApps(context).isEmpty()) {
            return;
        }

        String restUrl = PreferenceStorage.getRestUrl(context);
        // An empty URL and an empty host both fall back to the first app.
        String host = TextUtils.isEmpty(restUrl) ? "" : parseHost(restUrl);
        if (TextUtils.isEmpty(host)) {
            // without a host the first configured Firebase app is used
            FirebaseInstanceId.getInstance(FirebaseApp.getApps(context).get(0)).getInstanceId().addOnSuccessListener(
                    callbackLitener);
            return;
        }

        // An app whose name equals the host is reused, so each environment gets one app.
        for (FirebaseApp eachFirebase : FirebaseApp.getApps(context)) {
            if (eachFirebase.getName().equals(host)) {
                FirebaseInstanceId.getInstance(eachFirebase).getInstanceId().addOnSuccessListener(callbackLitener);
                return;
            }
        }

        // No app matches the host, so a new one is created under that name with the first app's
        // options and the stored entry, then queried.
        FirebaseInstanceId.getInstance(
                FirebaseApp.initializeApp(context,
                        new FirebaseOptions.Builder(FirebaseApp.getApps(context).get(0).getOptions())
                                .setApplicationId(PreferenceStorage.getAuthorizedEntry(context)).build(), host))
                .getInstanceId().addOnSuccessListener(
                callbackLitener);
    }

    /**
     * Deletes the notification instance of the default Firebase instance.
     *
     * @param context android context interface
     */
    public static void deleteInstance(Context context) {
        // if no Firebase app has been configured, skip this step
        if (FirebaseApp.getApps(context).isEmpty()) {
            return;
        }

        try {
            // Acts on the default instance even when registerToken used an app named after a host.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException ioException) {
            AppLog.error(TAG, "Failed to delete notification instance", ioException);
        }
    }

    /**
     * A malformed URL yields the default app name rather than an empty string, so lookup goes by
     * name instead of taking the first app.
     */
    private static String parseHost(String url) {
        try {
            URL indexUrl = new URL(url);
            return indexUrl.getHost();
        } catch (MalformedURLException error) {
            AppLog.error(TAG, "Error parsing environment url " + url);
            return FirebaseApp.DEFAULT_APP_NAME;
        }
    }
}
