// Stand-in for the Skobbler map SDK's SKCoordinate (not served by any registry): a latitude/longitude pair in degrees.
package com.skobbler.ngx;

public class SKCoordinate {
    private double latitude;
    private double longitude;

    public SKCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "SKCoordinate{" + latitude + ", " + longitude + "}";
    }
}
