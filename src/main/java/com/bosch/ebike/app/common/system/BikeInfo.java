/*
 * Read-only view of one bike entry for display and selection, combining identity, status and flag
 * accessors with the BikeInfoFilter predicates, and serializable as a whole.
 */
package com.bosch.ebike.app.common.system;

import java.io.Serializable;

public interface BikeInfo extends BikeInfoFilter, Serializable {
    String getCategory();

    String getColor();

    String getDescription();

    String getDeviceName();

    String getId();

    String getImageUrl();

    String getLabel();

    String[] getModes();

    String getOwner();

    String getSoftwareVersion();

    String getStatus();

    String getSummary();

    String getTitle();

    String getType();

    boolean isConnected();

    boolean isReadOnly();

    boolean isSelected();
}
