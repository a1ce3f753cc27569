/*
 * Holds a process-wide set of registration listeners and fans out state changes to them.
 * notifyListeners copies the synchronized set, calls each listener's onStateChanged, and removes
 * any listener that then reports isFinished, so finished listeners get one last notification and
 * no more.
 */
package com.bosch.ebike.nyon.internal.business;

import com.bosch.ebike.nyon.internal.business.interactor.register.RegistrationListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Singleton that notifies the registered registration listeners
 */
public class RegistrationManager {
    private static RegistrationManager instance;

    private Set<RegistrationListener> listeners = Collections.synchronizedSet(new HashSet<RegistrationListener>());

    private RegistrationManager() {
    }

    public static synchronized RegistrationManager getInstance() {
        if (instance == null) {
            instance = new RegistrationManager();
        }
        return instance;
    }

    public void addListener(RegistrationListener listener) {
        listeners.add(listener);
    }

    public void notifyListeners() {
        Set<RegistrationListener> snapshot;
        synchronized (listeners) {
            // Iterating a copy lets listeners be removed, or added by other threads, during
            // notification without a ConcurrentModificationException.
            snapshot = new HashSet<RegistrationListener>(listeners);
        }
        Iterator<RegistrationListener> iterator = snapshot.iterator();
        while (iterator.hasNext()) {
            RegistrationListener next = iterator.next();
            next.onStateChanged();
            if (next.isFinished()) {
                listeners.remove(next);
            }
        }
    }
}
