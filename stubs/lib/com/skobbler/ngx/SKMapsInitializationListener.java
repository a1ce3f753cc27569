// Stand-in for the Skobbler map SDK's SKMapsInitializationListener (not served by any registry): hears the end of SDK start-up.
package com.skobbler.ngx;

public interface SKMapsInitializationListener {
    void onLibraryInitialized(boolean isSuccessful);
}
