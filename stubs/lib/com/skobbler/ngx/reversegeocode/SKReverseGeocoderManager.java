// Stand-in for the Skobbler map SDK's SKReverseGeocoderManager (not served by any registry): reverse geocoding through the platform Geocoder.
package com.skobbler.ngx.reversegeocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.search.SKSearchResult;

import java.io.IOException;
import java.util.List;

public class SKReverseGeocoderManager {
    private static final SKReverseGeocoderManager INSTANCE = new SKReverseGeocoderManager();

    public static SKReverseGeocoderManager getInstance() {
        return INSTANCE;
    }

    /** The nearest address the Geocoder knows, or null (also before the SDK is started). */
    public SKSearchResult reverseGeocodePosition(SKCoordinate position) {
        Context context = SKMaps.getInstance().getContext();
        if (context == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = new Geocoder(context).getFromLocation(position.getLatitude(), position.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : new SKSearchResult(found.get(0));
        } catch (IOException e) {
            return null;
        }
    }
}
