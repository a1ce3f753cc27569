// Stand-in for Fabric's InitializationCallback (not served by any registry): hears whether Fabric started.
package io.fabric.sdk.android;

public interface InitializationCallback<T> {
    void success(T fabric);

    void failure(Exception exception);
}
