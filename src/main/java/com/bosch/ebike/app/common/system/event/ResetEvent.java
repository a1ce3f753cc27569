package com.bosch.ebike.app.common.system.event;

/**
 * A reset event
 */
public class ResetEvent {
}
