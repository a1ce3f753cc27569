package com.bosch.ebike.nyon.internal.business.interactor.events;

/**
 * Events of the display registration flow.
 */
public enum BuiEvent {
    /**
     * The display connected and registered with the app.
     */
    CONNECT_BUI
}
