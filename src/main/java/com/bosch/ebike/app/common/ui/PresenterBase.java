package com.bosch.ebike.app.common.ui;

/**
 * Marker for presenters.
 *
 * @param <T> the type of the underlying view
 */
public interface PresenterBase<T> {
}
