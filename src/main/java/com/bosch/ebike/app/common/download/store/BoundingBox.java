/*
 * Holds the Gson-mapped latitude and longitude limits of a map package, with an inclusive
 * point-in-box test.
 */
package com.bosch.ebike.app.common.download.store;

import com.bosch.ebike.app.common.user.model.Location2;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BoundingBox {

    @SerializedName("long_min")
    @Expose
    public double longMin;
    @SerializedName("long_max")
    @Expose
    public double longMax;
    @SerializedName("lat_min")
    @Expose
    public double latMin;
    @SerializedName("lat_max")
    @Expose
    public double latMax;

    public double getLongMax() {
        return longMax;
    }

    public double getLongMin() {
        return longMin;
    }

    /**
     * All four edges are inclusive. For a box from -180 to 180, longitude 10 falls outside because
     * the lower bound becomes 27.454834, while longitude 30 falls inside if the latitude is in
     * range.
     */
    public boolean contains(Location2 location) {
        // a box spanning all longitudes uses a fixed minimum longitude instead of -180
        double minLon = getLongMax() == 180.0 && getLongMin() == -180.0 ? 27.454834 : getLongMin();
        return location.getLatitude() >= latMin && location.getLatitude() <= latMax && location.getLongitude() >= minLon && location.getLongitude() <= longMax;
    }
}
