/*
 * Builds OkHttp clients that share one setup: 30-second timeouts, basic request logging, a
 * dispatcher bounded by the caller's concurrency limit on the caller's executor, and three
 * interceptors. On each request they run in the order added, so the header and URL rewrites are
 * applied before the call is sent. The token-error interceptor sees the final response and raises
 * bus events for an invalid token or a blocked app version.
 */
package com.bosch.ebike.app.common.rest;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bosch.ebike.app.common.rest.event.AppVersionBlockedResponseEvent;
import com.bosch.ebike.app.common.rest.event.InvalidAuthTokenEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.TokenStore;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;

public final class HttpClientFactory {

    private static final String TAG = "b";

    public static OkHttpClient create(Context context, EventBus eventBus,
                                                  int concurrentRequests,
                                                  ScheduledExecutorService executorService) {
        return createBuilder(context, eventBus, concurrentRequests, executorService).build();
    }

    private static OkHttpClient.Builder createBuilder(final Context context, final EventBus eventBus,
                                                          int concurrentRequests,
                                                          ScheduledExecutorService executorService) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);

        // setup logging interceptor first, before the others
        HttpLoggingInterceptor loggingInterceptor =
                new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                    @Override
                    public void log(String message) {
                        AppLog.debug("HttpLoggingInterceptor", message);
                    }
                });
        // BASIC logs request and response lines without headers or bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(loggingInterceptor);

        // maxRequests caps the calls running at once on this client; further enqueued calls wait
        // in the dispatcher's queue.
        Dispatcher dispatcher = new Dispatcher(executorService);
        dispatcher.setMaxRequests(concurrentRequests);
        builder.dispatcher(dispatcher);

        builder.addInterceptor(createTokenErrorInterceptor(eventBus, context));
        builder.addInterceptor(createAcceptInterceptor(context));
        builder.addInterceptor(createFotaInterceptor());
        return builder;
    }

    private static Interceptor createTokenErrorInterceptor(final EventBus eventBus, final Context context) {
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain)
                    throws IOException {
                Response response = chain.proceed(chain.request());

                // Only 403 responses are inspected; a 401 also maps to FORBIDDEN but raises no
                // event here.
                if (!response.isSuccessful() && response.code() == 403) {
                    // peekBody copies up to 1 MiB (1 << 20 bytes), so parsing leaves the body the
                    // caller receives unread; each check takes its own copy because parsing
                    // consumes it.
                    if (ErrorCode.fromResponse(response.code(),response.peekBody(1 << 20)) == ErrorCode.INVALID_AUTH_TOKEN) {
                        eventBus.post(new InvalidAuthTokenEvent());
                    }
                    else if (ErrorCode.fromResponse(response.code(),response.peekBody(1 << 20)) == ErrorCode.APP_VERSION_BLOCKED) {
                        eventBus.post(new AppVersionBlockedResponseEvent());
                    }
                }
                return response;
            }
        };
    }

    private static Interceptor createAcceptInterceptor(final Context context) {
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request originalRequest = chain.request();

                Request.Builder requestBuilder = originalRequest.newBuilder();
                requestBuilder.header("Accept", getAcceptHeaderValue());
                requestBuilder.header("User-Agent", getUserAgent(context));
                // An auth header already on the request, as X-Authorization or Authorization, is
                // left as is and ApplyAuth is not consumed.
                if (readAuthorizationHeader(originalRequest) == null) {
                    // ApplyAuth is a marker header: only the text "true", in any case, turns it
                    // on, and a missing header reads as false.
                    Boolean applyAuth = Boolean.valueOf(originalRequest.header("ApplyAuth"));
                    if (applyAuth) {
                        requestBuilder.removeHeader("ApplyAuth");
                        String authHeader = getAuthorizationHeader(context);
                        // With no usable stored token the request goes out without an auth header
                        // rather than failing.
                        if (!TextUtils.isEmpty(authHeader)) {
                            requestBuilder.header("X-Authorization", authHeader);
                        }
                    }
                }
                return chain.proceed(requestBuilder.build());
            }
        };
    }

    /**
     * Unlike the accept interceptor, this one sets no Accept header and adds the auth header to
     * every request lacking one, without needing ApplyAuth.
     */
    public static Interceptor createUserAgentInterceptor(final Context context) {
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request originalRequest = chain.request();

                Request.Builder requestBuilder = originalRequest.newBuilder();
                requestBuilder.header("User-Agent", getUserAgent(context));
                if (readAuthorizationHeader(originalRequest) == null) {
                    String authHeader = getAuthorizationHeader(context);
                    if (!TextUtils.isEmpty(authHeader)) {
                        requestBuilder.header("X-Authorization", authHeader);
                    }
                }
                return chain.proceed(requestBuilder.build());
            }
        };
    }

    /**
     * Returns "token:deviceId", e.g. "abc:d1", only for a non-empty token in state VALIDATED or
     * RENEWING; NOT_VALIDATED, NO_SESSION or no stored token give null.
     */
    public static String getAuthorizationHeader(Context context) {
        AccessToken token = TokenStore.getToken(context);
        if (token == null || TextUtils.isEmpty(token.getToken())
                || (token.getState() != AccessToken.State.VALIDATED && token.getState() != AccessToken.State.RENEWING)) {
            return null;
        }

        return new StringBuilder().
                append(token.getToken()).
                append(":").
                append(AppUtils.getDeviceId(context)).
                toString();
    }

    private static String readAuthorizationHeader(Request request) {
        // X-Authorization is checked first, so it wins when both headers are present.
        String headerValue = request.header("X-Authorization");
        if (headerValue == null) {
            headerValue = request.header("Authorization");
        }
        return headerValue;
    }

    private static Interceptor createFotaInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request originalRequest = chain.request();

                Request.Builder requestBuilder = originalRequest.newBuilder();
                // ApplyFotaUrl carries a target URL; it is stripped from the request and resolved
                // against the original URL, so a relative value such as "/fw/x" keeps the original
                // scheme and host.
                String header = originalRequest.header("ApplyFotaUrl");
                if (!TextUtils.isEmpty(header)) {
                    requestBuilder.removeHeader("ApplyFotaUrl");
                    HttpUrl.Builder newUrlBuilder = originalRequest.url().newBuilder(header);
                    // Every query parameter name found on the original URL is then removed from
                    // the new URL.
                    for (String name : originalRequest.url().queryParameterNames()) {
                        newUrlBuilder.removeAllQueryParameters(name);
                    }
                    requestBuilder.url(newUrlBuilder.build());
                }
                return chain.proceed(requestBuilder.build());
            }
        };
    }

    private static String getAcceptHeaderValue() {
        // Expands to "application/vnd.vendor.example.v4+json, application/json"; Locale.US keeps
        // formatting independent of the device locale.
        return String.format(Locale.US, "application/vnd.%1$s.%2$s+json, application/json", "vendor.example", "v4");
    }

    private static String getUserAgent(Context context) {
        // For example version name 1.2, maker M, model X and release 9 give "oea_android/1.2
        // (Android; M; X; aOS 9)".
        return String.format(Locale.US, "oea_android/%1$s (Android; %2$s; %3$s; aOS %4$s)",
                AppUtils.getAppVersionName(context),
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE);
    }
}
