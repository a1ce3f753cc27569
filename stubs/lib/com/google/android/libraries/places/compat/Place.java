// Stand-in for the Places compat library's Place (not served by any registry): the interface a place offers.
package com.google.android.libraries.places.compat;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;
import java.util.Locale;

public interface Place {
    Object freeze();

    String getId();

    CharSequence getName();

    LatLng getLatLng();

    CharSequence getAddress();

    CharSequence getAttributions();

    Locale getLocale();

    CharSequence getPhoneNumber();

    List<Integer> getPlaceTypes();

    int getPriceLevel();

    float getRating();

    LatLngBounds getViewport();

    Uri getWebsiteUri();
}
