/*
 * Holds one lazily created manager that installs a customised Picasso singleton and loads URLs
 * into image views through it. initialize must run before the first loadInto. Otherwise
 * Picasso.get() builds a default instance, and setSingletonInstance then rejects the configured
 * one.
 */
package com.bosch.ebike.app.common.util;

import android.content.Context;
import android.widget.ImageView;

import com.bosch.ebike.app.common.rest.HttpClientFactory;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public final class PicassoManager {

    private static PicassoManager instance;

    public static PicassoManager getInstance() {
        if (instance == null) {
            instance = new PicassoManager();
        }
        return instance;
    }

    private PicassoManager() {

    }

    public void initialize(final Context context) {
        configure(context, false, false);
    }

    public void loadInto(String url, ImageView imageview) {
        Picasso.get().load(url).into(imageview);
    }

    private void configure(final Context context, boolean isLoggingEnabled,
                           boolean isIndicatorsEnabled) {
        // Downloads go through OkHttp with the app's user-agent interceptor and a disk cache in
        // the context's cache directory, capped at 100 * 1024 * 1024 = 104,857,600 bytes.
        final OkHttpClient httpclient = new OkHttpClient.Builder()
                .addInterceptor(HttpClientFactory.createUserAgentInterceptor(context)).cache(
                        new Cache(context.getCacheDir(), 100 * 1024 * 1024)).build();

        final Picasso instance = new Picasso.Builder(context).downloader(new OkHttp3Downloader(httpclient))
                .build();
        instance.setLoggingEnabled(isLoggingEnabled);
        instance.setIndicatorsEnabled(isIndicatorsEnabled);

        // Succeeds only once per process; a second initialize call throws IllegalStateException
        // because a singleton already exists.
        Picasso.setSingletonInstance(instance);
    }
}
