/*
 * Stores a place's display name and region as given.
 */
package com.bosch.ebike.app.common.locations.geocoding;

import android.text.TextUtils;

public class Place2 {
    private String name;
    private String region;

    public Place2(String name, String buildingNo, String region) {
        // A space and buildingNo are appended only when buildingNo is non-empty: ("Elm Rd", "12")
        // gives "Elm Rd 12", and ("Elm Rd", null) gives "Elm Rd".
        this.name = name + (TextUtils.isEmpty(buildingNo) ? "" : " " + buildingNo);
        this.region = region;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }
}
