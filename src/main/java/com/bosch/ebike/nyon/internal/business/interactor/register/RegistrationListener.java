package com.bosch.ebike.nyon.internal.business.interactor.register;

/**
 * Told by the RegistrationManager when a display has sent its system data.
 */
public interface RegistrationListener {
    /**
     * May be called more than once until isFinished returns true.
     */
    void onStateChanged();

    /**
     * @return true once the listener needs no further notices; it is then removed
     */
    boolean isFinished();
}
