/*
 * Holds the result of one route calculation as immutable fields, filled through the chained
 * Builder.
 */
package com.bosch.ebike.app.ui.map;

import com.bosch.ebike.app.common.locations.Route2;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one route calculation as SkobblerFragment reports it. The builder names are those of a
 * map camera, but they carry route data: zoom level = route id, bearing = distance (m), padding =
 * total ascent (m), tilt = estimated time, mode = route type, region = routing profile, ids =
 * elevation profile.
 */
public class MapConfig {
    private final int zoomLevel;
    private final int bearing;
    private final int padding;
    private final int tilt;
    private final Route2.RouteType mode;
    private final Route2.RoutingProfile region;
    /**
     * Elevation profile values; the same list instance is shared with the builder that built this
     * object.
     */
    private final List<Integer> ids;

    private MapConfig(Builder builder) {
        this.zoomLevel = builder.zoomLevel;
        this.bearing = builder.bearing;
        this.padding = builder.padding;
        this.tilt = builder.tilt;
        this.mode = builder.mode;
        this.region = builder.region;
        // The list is not copied: later changes to the builder's list show up here.
        this.ids = builder.ids;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getBearing() {
        return bearing;
    }

    public int getPadding() {
        return padding;
    }

    public int getTilt() {
        return tilt;
    }

    public Route2.RouteType getMode() {
        return mode;
    }

    public Route2.RoutingProfile getRegion() {
        return region;
    }

    public List<Integer> getIds() {
        return ids;
    }

    public static class Builder {
        private int zoomLevel;
        private int bearing;
        private int padding;
        private int tilt;
        private Route2.RouteType mode;
        private Route2.RoutingProfile region;
        /**
         * Starts as an empty list, so getIds returns an empty list when setIds is never called.
         */
        private List<Integer> ids = new ArrayList<>();

        public Builder setZoomLevel(int zoomLevel) {
            this.zoomLevel = zoomLevel;
            return this;
        }

        public Builder setBearing(int bearing) {
            this.bearing = bearing;
            return this;
        }

        public Builder setPadding(int padding) {
            this.padding = padding;
            return this;
        }

        public Builder setTilt(int tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder setMode(Route2.RouteType mode) {
            this.mode = mode;
            return this;
        }

        public Builder setRegion(Route2.RoutingProfile region) {
            this.region = region;
            return this;
        }

        /**
         * Replaces the default list. Passing null makes getIds return null.
         */
        public Builder setIds(List<Integer> ids) {
            this.ids = ids;
            return this;
        }

        /**
         * Any int left unset stays 0 and any enum left unset stays null; build checks nothing.
         */
        public MapConfig build() {
            return new MapConfig(this);
        }
    }
}
