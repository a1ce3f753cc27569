/*
 * Sends a DeviceRegistration to the app service's token request in two ways. registerDevice
 * enqueues the call asynchronously and reports only success or failure to a RegistrationCallback,
 * posting the result to the Android main thread. fetchBuiToken blocks on execute and returns the
 * device id and token, or null. Callbacks are delivered only while the shared cancelled flag is
 * false.
 */
package com.bosch.ebike.app.common.communication.token;

import android.os.Handler;
import android.os.Looper;

import com.bosch.ebike.app.common.rest.RestClient;
import com.bosch.ebike.app.common.rest.dto.DeviceRegistration;
import com.bosch.ebike.app.common.util.AppLog;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceRegistrationClient {
    private static final String logTag = "b";

    private final RestClient restClient;
    /**
     * Starts false and is read on the main thread in deliverCallback, just before each callback
     * would run.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public interface RegistrationCallback {
        void onResult(String serialNumber, boolean status);
    }

    public DeviceRegistrationClient(RestClient restClient) {
        this.restClient = restClient;
    }

    public void registerDevice(String displayName, String label,  String category, String model, String serialNumber, RegistrationCallback callback) {
        DeviceRegistration deviceRegistration = new DeviceRegistration(displayName, null, label, category, model, serialNumber);

        restClient.getAppService().requestToken(true, deviceRegistration).enqueue(new Callback<EcoTokenResult>() {
            @Override
            public void onResponse(Call<EcoTokenResult> call, Response<EcoTokenResult> response) {
                // Any HTTP status outside 200 to 299 counts as a failed registration, and the
                // response body is never read.
                notifyOnMainThread(callback, displayName, response.isSuccessful());
            }

            @Override
            public void onFailure(Call<EcoTokenResult> call, Throwable t) {
                AppLog.warn(logTag, "Failed to register device", t);
                notifyOnMainThread(callback, displayName, false);
            }
        });
    }

    public TokenResult fetchBuiToken(String displayName, String model, String label,  String category) {
        DeviceRegistration deviceRegistration = new DeviceRegistration(displayName, null, label, category, model, null);

        try {
            // execute runs the request on the calling thread and blocks until a response arrives
            // or an IOException is thrown, so callers should invoke this off the Android main
            // thread.
            Response<EcoTokenResult> response = restClient.getAppService().requestToken(true, deviceRegistration).execute();
            AppLog.debug(logTag, "Fetched BUI token, result: " + response.code());
            if (response.isSuccessful()) {
                EcoTokenResult body = response.body();
                return new TokenResult(body.getDeviceId(), body.getToken());
            }

        } catch (IOException e) {
            AppLog.debug(logTag, "Failed to get token: " + e);
        }
        // Null covers both a non-2xx response and an IOException; any other exception thrown by
        // the call propagates to the caller.
        return null;
    }

    private void notifyOnMainThread(RegistrationCallback callback, String displayName, boolean status) {
        // A Handler on the main looper queues delivery as a main-thread message, so the cancelled
        // check in deliverCallback reads the flag when the message runs, not when the response
        // arrived.
        new Handler(Looper.getMainLooper()).post(() -> deliverCallback(callback, displayName, status));
    }

    private void deliverCallback(RegistrationCallback callback, String displayName, boolean status) {
        if (!cancelled.get()) {
            callback.onResult(displayName, status);
        }
    }

    /**
     * Immutable pair of device id and token returned by fetchBuiToken on success.
     */
    public static final class TokenResult {
        private final String deviceId;
        private final String token;

        public TokenResult(String deviceId, String token) {
            this.deviceId = deviceId;
            this.token = token;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getToken() {
            return token;
        }
    }
}
