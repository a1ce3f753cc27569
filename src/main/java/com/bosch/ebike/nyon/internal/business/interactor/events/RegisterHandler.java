/*
 * Hands registration events and errors to listeners on the main thread, whatever thread reports
 * them. Both methods copy the given listeners when called and post one runnable to the main
 * looper. That runnable calls each copied listener in the copy's order, skipping any whose
 * isEnabled returns false at that moment. RegisterInteractor passes the snapshot from
 * RegisterCallbacks here.
 */
package com.bosch.ebike.nyon.internal.business.interactor.events;

import android.os.Handler;
import android.os.Looper;

import com.bosch.ebike.nyon.internal.business.interactor.register.BuiConnectException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Delivers the registration events and errors to the listeners on the main thread.
 */
public class RegisterHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void postEvent(Collection<BuiEventListener<BuiConnectException, BuiEvent>> listeners, final BuiEvent event) {
        // Copied now, so a listener added after this call misses the event, while isEnabled is
        // only read once the runnable runs.
        final List<BuiEventListener<BuiConnectException, BuiEvent>> targets = new ArrayList<>(listeners);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BuiEventListener<BuiConnectException, BuiEvent> listener : targets) {
                    if (listener.isEnabled()) {
                        listener.handleEvent(event);
                    }
                }
            }
        });
    }

    public void postError(Collection<BuiEventListener<BuiConnectException, BuiEvent>> listeners, final BuiConnectException error) {
        final List<BuiEventListener<BuiConnectException, BuiEvent>> targets = new ArrayList<>(listeners);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BuiEventListener<BuiConnectException, BuiEvent> listener : targets) {
                    if (listener.isEnabled()) {
                        listener.onError(error);
                    }
                }
            }
        });
    }
}
