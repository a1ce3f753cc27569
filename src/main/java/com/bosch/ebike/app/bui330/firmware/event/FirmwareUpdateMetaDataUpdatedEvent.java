/*
 * Immutable before-and-after pair of FirmwareUpdateMetadata snapshots, so a receiver can compare
 * them, for example with current.isChangedFrom(previous), which checks every field including
 * state.
 */
package com.bosch.ebike.app.bui330.firmware.event;

import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata;

public class FirmwareUpdateMetaDataUpdatedEvent {
    private final FirmwareUpdateMetadata previous;
    private final FirmwareUpdateMetadata current;

    public FirmwareUpdateMetaDataUpdatedEvent(FirmwareUpdateMetadata previous, FirmwareUpdateMetadata current) {
        this.previous = previous;
        this.current = current;
    }

    public FirmwareUpdateMetadata getPrevious() {
        return previous;
    }

    public FirmwareUpdateMetadata getCurrent() {
        return current;
    }

    /**
     * Neither snapshot prints its state, so the two halves can look identical when only the state
     * differs.
     */
    @Override
    public String toString() {
        return "FirmwareUpdateMetaDataUpdatedEvent{" +
                "previous=" + previous +
                ", current=" + current +
                '}';
    }
}
