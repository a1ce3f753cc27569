/*
 * Sync-specific RequestFailedEvent that only hands its ErrorCode to the parent; SettingsSyncTask
 * posts it whenever fetching settings fails.
 */
package com.bosch.ebike.app.nyon.sync.events;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.rest.RequestFailedEvent;

/**
 * Event for failed requests.
 */
public class SyncRequestFailedEvent extends RequestFailedEvent {
    public SyncRequestFailedEvent(ErrorCode errorCode) {
        super(errorCode);
    }
}
