/*
 * Keeps the listeners one RegisterInteractor reports to, in the order they were first added;
 * adding a listener equal to one already held changes nothing.
 */
package com.bosch.ebike.nyon.internal.business.interactor.register;

import com.bosch.ebike.nyon.internal.business.interactor.events.BuiEvent;
import com.bosch.ebike.nyon.internal.business.interactor.events.BuiEventListener;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The listeners of one register interactor.
 */
public class RegisterCallbacks {

    private final Set<BuiEventListener<BuiConnectException, BuiEvent>> listeners =
            Collections.synchronizedSet(new LinkedHashSet<BuiEventListener<BuiConnectException, BuiEvent>>());

    public void add(BuiEventListener<BuiConnectException, BuiEvent> listener) {
        listeners.add(listener);
    }

    public void remove(BuiEventListener<BuiConnectException, BuiEvent> listener) {
        listeners.remove(listener);
    }

    public Collection<BuiEventListener<BuiConnectException, BuiEvent>> getListeners() {
        // Copying iterates the set, so it must hold the set's own lock, the one the synchronized
        // wrapper uses; callers get a snapshot that later adds and removes leave alone.
        synchronized (listeners) {
            return new LinkedHashSet<>(listeners);
        }
    }
}
