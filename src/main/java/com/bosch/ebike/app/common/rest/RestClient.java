/*
 * Hands out Retrofit service proxies backed by OkHttp clients from HttpClientFactory, creating
 * each client and Retrofit instance on first use. The three named services and their Retrofit
 * instances are static and shared by every RestClient, while clients and the base URL belong to
 * each instance, so the first instance to build a named service fixes its client and base URL for
 * all. The constructor registers the instance on the EventBus, and user deletion or a blocked app
 * version cancels every call on this instance's clients.
 */
package com.bosch.ebike.app.common.rest;

import android.content.Context;

import com.bosch.ebike.app.common.rest.api.DownloadService;
import com.bosch.ebike.app.common.rest.api.GetService;
import com.bosch.ebike.app.common.rest.api.WriteService;
import com.bosch.ebike.app.common.user.events.DeleteUserCompletedEvent;
import com.bosch.ebike.app.common.util.PreferenceStorage;
import com.bosch.ebike.app.common.util.SafeScheduledExecutor1;
import com.bosch.ebike.app.common.util.SafeScheduledExecutor2;
import com.bosch.ebike.app.common.util.SafeScheduledExecutor4;
import com.bosch.ebike.app.common.version.event.AppVersionBlockedEvent;
import com.google.protobuf.ExtensionRegistryLite;

import java.util.concurrent.ScheduledExecutorService;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.protobuf.ProtoConverterFactory;

public class RestClient {

    private static final String TAG = "d";

    /**
     * Static caches: once set they are never reset in this class, so later instances reuse them
     * even with a different base URL.
     */
    private static Retrofit mainRetrofit;
    private static Retrofit appRetrofit;
    private static Retrofit newsRetrofit;

    private static GetService mainService;
    private static WriteService appService;
    private static DownloadService newsService;

    private final Context context;
    private final EventBus eventBus;
    private final ScheduledExecutorService executor;

    /**
     * Per-instance clients, each built lazily by its own getter with its own concurrency limit.
     */
    private OkHttpClient mainClient;
    private OkHttpClient appClient;
    private OkHttpClient newsClient;
    private OkHttpClient spareClient;
    private OkHttpClient sessionClient;
    private OkHttpClient downloadClient;

    private String baseUrl;

    public RestClient(Context context, EventBus eventBus, ScheduledExecutorService executor) {
        this(context, eventBus, executor, null);
    }

    public RestClient(Context context, EventBus eventBus, ScheduledExecutorService executor,
                      String baseUrl) {
        this.context = context;
        this.eventBus = eventBus;
        this.executor = executor;
        this.baseUrl = baseUrl;
        // Registration keeps this instance reachable from the bus so the two @Subscribe handlers
        // receive events.
        this.eventBus.register(this);
    }

    public GetService getMainService() {
        if (mainService == null) {
            if (mainRetrofit == null) {
                mainRetrofit = buildRetrofit(getMainClient(), getBaseUrl());
            }
            mainService = mainRetrofit.create(GetService.class);
        }
        return mainService;
    }

    public WriteService getAppService() {
        if (appService == null) {
            if (appRetrofit == null) {
                appRetrofit = buildRetrofit(getAppClient(), getBaseUrl());
            }
            appService = appRetrofit.create(WriteService.class);
        }
        return appService;
    }

    public DownloadService getNewsService() {
        if (newsService == null) {
            if (newsRetrofit == null) {
                // The news service uses a fixed base URL instead of the configured REST URL.
                newsRetrofit = buildRetrofit(getNewsClient(), "https://127.0.0.1");
            }
            newsService = newsRetrofit.create(DownloadService.class);
        }
        return newsService;
    }

    public <T> T createService(Class<T> service) {
        // Unlike the named services, each call builds a new Retrofit instance, though all of them
        // share the one session client.
        Retrofit retrofit = buildRetrofit(getSessionClient(), "https://127.0.0.1");
        return retrofit.create(service);
    }

    public <T> T createDownloadService(Class<T> service) {
        Retrofit retrofit = buildRetrofit(getDownloadClient(), "https://127.0.0.1");
        return retrofit.create(service);
    }

    public <T> T createRxService(Class<T> service) {
        // Uses the protobuf converter with an empty extension registry instead of Gson, on the
        // download client and the configured base URL.
        Retrofit retrofit = buildRetrofitWithAdapter(getDownloadClient(), getBaseUrl(), ProtoConverterFactory.createWithRegistry(ExtensionRegistryLite.getEmptyRegistry()));
        return retrofit.create(service);
    }
    public String getNewsImageUrl(String imageName) {
        return getBaseUrl() + "app/news/image/" + imageName;
    }

    private Retrofit buildRetrofit(OkHttpClient client, String baseUrl) {
        return buildRetrofitWithAdapter(client, baseUrl, GsonConverterFactory.create());
    }

    private Retrofit buildRetrofitWithAdapter(OkHttpClient client, String baseUrl, Converter.Factory adapterFactory) {
        Retrofit.Builder builder = new Retrofit.Builder();
        // Callbacks run on the executor injected into this RestClient, not on the client's
        // dispatcher executor.
        builder.callbackExecutor(executor).
                addConverterFactory(adapterFactory).
                client(client);
        // Retrofit's build() throws without a base URL, so this guard only avoids passing null to
        // baseUrl().
        if (baseUrl != null) {
            builder.baseUrl(baseUrl);
        }
        return builder.build();
    }

    private String getBaseUrl() {
        if (baseUrl == null) {
            // Read from preferences once and then kept, so a later change to the stored URL is not
            // seen by this instance.
            baseUrl = PreferenceStorage.getRestUrl(context);
        }
        return baseUrl;
    }

    private OkHttpClient getMainClient() {
        if (mainClient == null) {
            // Main client: up to 4 concurrent calls on SafeScheduledExecutor4's shared executor,
            // which the session client also uses.
            mainClient = HttpClientFactory.create(context, eventBus, 4, SafeScheduledExecutor4.getSharedExecutor());
        }
        return mainClient;
    }

    private OkHttpClient getAppClient() {
        if (appClient == null) {
            // App and download clients each allow 1 concurrent call and share
            // SafeScheduledExecutor1's executor, but keep separate dispatchers, so their queues
            // are independent.
            appClient = HttpClientFactory.create(context, eventBus, 1, SafeScheduledExecutor1.getSharedExecutor());
        }
        return appClient;
    }

    private OkHttpClient getNewsClient() {
        if (newsClient == null) {
            newsClient = HttpClientFactory.create(context, eventBus, 2, SafeScheduledExecutor2.getSharedExecutor());
        }
        return newsClient;
    }

    private OkHttpClient getSessionClient() {
        if (sessionClient == null) {
            sessionClient = HttpClientFactory.create(context, eventBus, 2, SafeScheduledExecutor4.getSharedExecutor());
        }
        return sessionClient;
    }

    private OkHttpClient getDownloadClient() {
        if (downloadClient == null) {
            downloadClient = HttpClientFactory.create(context, eventBus, 1, SafeScheduledExecutor1.getSharedExecutor());
        }
        return downloadClient;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUserLoggedOutEvent(DeleteUserCompletedEvent event) {
        clearClients();
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onForcedUpdateStateChangedEvent(AppVersionBlockedEvent event) {
        // An event reporting the version as unblocked leaves running calls alone.
        if (event.getBlocked())
            clearClients();
    }

    /**
     * cancelAll cancels queued and running calls; the clients stay cached and accept new calls
     * afterwards, and clients never built are skipped by the null checks.
     */
    private void clearClients() {
        if (mainClient != null && mainClient.dispatcher() != null) {
            mainClient.dispatcher().cancelAll();
        }
        if (appClient != null && appClient.dispatcher() != null) {
            appClient.dispatcher().cancelAll();
        }
        if (newsClient != null && newsClient.dispatcher() != null) {
            newsClient.dispatcher().cancelAll();
        }
        if (spareClient != null && spareClient.dispatcher() != null) {
            spareClient.dispatcher().cancelAll();
        }
        if (sessionClient != null && sessionClient.dispatcher() != null) {
            sessionClient.dispatcher().cancelAll();
        }
        if (downloadClient != null && downloadClient.dispatcher() != null) {
            downloadClient.dispatcher().cancelAll();
        }
    }
}
