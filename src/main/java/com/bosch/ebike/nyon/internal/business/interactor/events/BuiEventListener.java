package com.bosch.ebike.nyon.internal.business.interactor.events;

/**
 * Receives the events and errors of an interactor.
 *
 * @param <E>  the error type
 * @param <Ev> the event type
 */
public interface BuiEventListener<E extends Exception, Ev> {
    /**
     * RegisterHandler calls this on the main thread, and only while isEnabled returns true.
     */
    void handleEvent(Ev event);

    void onError(E e);

    /**
     * @return false to skip this listener
     */
    boolean isEnabled();
}
