/*
 * Wraps Retrofit callbacks so that every instance joins a static pending list on construction.
 * cancelByTag can later silence all callbacks sharing a tag before their result arrives.
 * Subclasses supply handleResponse and handleError.
 */
package com.bosch.ebike.app.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Use if you know you don't need the result and don't want the response callback
 * to mess with the current state of your instances
 */
public abstract class CancellableCallback<T> implements Callback<T> {
    /**
     * Static, so it is shared by every instance in the process.
     */
    private static List<CancellableCallback> pendingCalls = new ArrayList<>();

    private boolean cancelled = false;
    private String syncTag = null;

    public CancellableCallback(String syncTag) {
        this.syncTag = syncTag;
        pendingCalls.add(this);
    }

    public static void cancelByTag(String tag) {
        if (tag != null) {
            Iterator<CancellableCallback> iterator = pendingCalls.iterator();
            while (iterator.hasNext()) {
                CancellableCallback callback = iterator.next();
                // Callbacks built with a null tag never match, since equals(null) is false.
                if (tag.equals(callback.syncTag)) {
                    callback.cancelled = true;
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Handling is also skipped when Retrofit's own Call was cancelled; removal from the list
        // happens either way.
        if (!cancelled && !call.isCanceled()) {
            handleResponse(call, response);
        }

        pendingCalls.remove(this);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // A cancelled callback is skipped entirely; cancelByTag has already removed it from the
        // list.
        if (!cancelled) {
            handleError(call, t);
            pendingCalls.remove(this);
        }
    }

    public abstract void handleResponse(Call<T> call, Response<T> response);

    public abstract void handleError(Call<T> call, Throwable t);
}
