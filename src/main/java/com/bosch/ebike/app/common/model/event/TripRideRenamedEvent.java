package com.bosch.ebike.app.common.model.event;

/**
 * Posted after the backend accepted a new title for a ride or trip; the id is kept as text, as
 * sent in the rename request.
 */
public class TripRideRenamedEvent {

    /**
     * Compared as text, so a numeric id must be formatted exactly as in the rename request to
     * match.
     */
    private final String id;
    private final String newName;

    public TripRideRenamedEvent(String id, String newName) {
        this.id = id;
        this.newName = newName;
    }

    public String getId() {
        return id;
    }

    public String getNewName() {
        return newName;
    }
}
