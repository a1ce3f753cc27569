package com.bosch.ebike.app.ui.locations.items;

import com.bosch.ebike.app.common.locations.UserPlace;
import com.google.android.gms.maps.model.LatLng;

/**
 * One place found by the destination search; its name is the formatted address line.
 */
public class AddressItem {
    /**
     * The place is held as given; every getter reads from it, and the coordinate getters require
     * it to have a LatLng.
     */
    private final UserPlace place;

    public AddressItem(UserPlace place) {
        this.place = place;
    }

    public UserPlace getPlace() {
        return place;
    }

    /** The address text shown in the suggestion list. */
    public String getSubtitle() {
        // getName may be null; the subtitle is then the empty string, never null.
        CharSequence name = place.getName();
        return name != null ? name.toString() : "";
    }

    public double getLatitude() {
        // latLng is read without a check, so the place must carry coordinates.
        LatLng latLng = place.getLatLng();
        return latLng.latitude;
    }

    public double getLongitude() {
        LatLng latLng = place.getLatLng();
        return latLng.longitude;
    }
}
