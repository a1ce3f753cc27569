// Stand-in for the Skobbler map SDK's SKMapVersioningListener (not served by any registry): hears map version checks and changes.
package com.skobbler.ngx.versioning;

public interface SKMapVersioningListener {
    void onNewVersionDetected(int newVersion);

    void onNoNewVersionDetected();

    void onMapVersionSet(int version);

    void onVersionFileDownloadTimeout();
}
