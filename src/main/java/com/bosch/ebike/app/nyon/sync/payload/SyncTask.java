package com.bosch.ebike.app.nyon.sync.payload;

/**
 * Base class of the tasks that build a part of the sync payload of type {@code T}.
 */
public abstract class SyncTask<T> {
}
