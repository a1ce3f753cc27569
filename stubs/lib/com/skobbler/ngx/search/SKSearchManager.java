// Stand-in for the Skobbler map SDK's SKSearchManager (not served by any registry): one-line search through the platform Geocoder; results reach the listener on the main looper.
package com.skobbler.ngx.search;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.skobbler.ngx.SKMaps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SKSearchManager {
    private static final int MAX_RESULTS = 20;

    public enum SKSearchMode {
        OFFLINE
    }

    private final SKSearchListener listener;

    public SKSearchManager(SKSearchListener listener) {
        this.listener = listener;
    }

    /** Fails (no results, success false) before the SDK is started, or when the Geocoder fails. */
    public void onelineSearch(SKOnelineSearchSettings settings) {
        final List<SKSearchResult> results = new ArrayList<>();
        boolean success = false;
        Context context = SKMaps.getInstance().getContext();
        if (context != null && settings.getSearchTerm() != null && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocationName(settings.getSearchTerm(), MAX_RESULTS);
                if (found != null) {
                    for (Address address : found) {
                        results.add(new SKSearchResult(address));
                    }
                }
                success = true;
            } catch (IOException e) {
                success = false;
            }
        }
        final boolean outcome = success;
        new Handler(Looper.getMainLooper()).post(() -> listener.onReceivedSearchResults(results, outcome));
    }
}
