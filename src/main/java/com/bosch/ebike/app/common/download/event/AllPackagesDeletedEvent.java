/*
 * Posted after all offline packages are deleted; the event carries no data.
 */
package com.bosch.ebike.app.common.download.event;

public class AllPackagesDeletedEvent {

    public AllPackagesDeletedEvent() {
    }

}
