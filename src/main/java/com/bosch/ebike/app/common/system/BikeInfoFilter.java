/*
 * Two predicates by which a filter accepts or rejects a BikeInfo.
 */
package com.bosch.ebike.app.common.system;

public interface BikeInfoFilter {
    boolean isAccepted(BikeInfo bikeInfo);

    boolean isRejected(BikeInfo bikeInfo);
}
