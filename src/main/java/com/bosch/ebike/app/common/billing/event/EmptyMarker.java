/*
 * Empty class with only a no-argument constructor and no state.
 */
package com.bosch.ebike.app.common.billing.event;

public class EmptyMarker {

    public EmptyMarker() {
    }
}
