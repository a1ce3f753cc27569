package com.bosch.ebike.app.common.ui;

/**
 * Marker for presenters.
 *
 * @param <T> the type of the underlying view
 */
public interface PresenterBase<T> {
    // Lifecycle hooks; presenters override the ones they use (attach/detach or attachView/detachView).
    default void attach(T view) {}
    default void detach() {}
    default void attachView(T view) {}
    default void detachView() {}
    default void onStart() {}
    default void onStop() {}
    default void onResume() {}
    default void onDestroy() {}
}
