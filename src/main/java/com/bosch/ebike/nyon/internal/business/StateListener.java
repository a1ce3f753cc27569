package com.bosch.ebike.nyon.internal.business;

public interface StateListener {
    void onStateChanged(boolean enabled);

    void onStarted();

    void onStopped();
}
