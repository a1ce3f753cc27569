/*
 * Event pairing the previous and current Route2 of a route change. Only the current route has a
 * getter, while toString prints both values.
 */
package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.locations.Route2;

/**
 * Event for an updated route.
 */
public class RouteUpdatedEvent {
    /**
     * The previous route is exposed only through toString.
     */
    private final Route2 previous;
    private final Route2 current;

    public RouteUpdatedEvent(Route2 previous, Route2 current) {
        this.previous = previous;
        this.current = current;
    }

    public Route2 getCurrent() {
        return current;
    }

    @Override
    public String toString() {
        return "RouteUpdatedEvent {" +
                "previous=" + previous +
                ", current=" + current +
                '}';
    }
}
