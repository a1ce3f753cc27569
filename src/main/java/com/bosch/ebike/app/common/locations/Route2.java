/*
 * Holds one immutable route and converts it between three forms: a SQLite row read through a
 * Cursor, the REST Route DTO, and ContentValues for writing back. fromCursor and fromDto bring
 * data in from storage and network, toDto and toContentValues send it back out, and Builder makes
 * altered copies. In the cursor and DTO constructors the route type picks which point list is
 * filled. GPX routes keep gpxPoints and leave viaPoints null, and every other or unparseable type
 * keeps viaPoints and leaves gpxPoints null. toContentValues writes no points; RoutePoint carries
 * its own route_id for that.
 */
package com.bosch.ebike.app.common.locations;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.LocationDTO;
import com.bosch.ebike.app.common.rest.dto.Route;
import com.bosch.ebike.app.common.util.AppLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Route2 implements Serializable {
    /**
     * Log tag that both enum parse methods pass to AppLog when a value cannot be parsed.
     */
    private static final String TAG = "f";

    private final long id;
    private final String name;
    private final long distance;
    private final RoutingProfile routingProfile;
    private final String createdOn;
    private final long createdAt;
    private final int routable;
    private final long lastModified;
    private final long startId;
    private final String startName;
    private final double startLatitude;
    private final double startLongitude;
    private final long destinationId;
    private final String destinationName;
    private final double destinationLatitude;
    private final double destinationLongitude;
    private final RouteType type;
    /**
     * For routes built from a cursor or DTO, exactly one of these two lists is non-null. A
     * Builder-made route copies both from its source route, or leaves both null when the Builder
     * starts empty.
     */
    private final List<GpxPoint> gpxPoints;
    private final List<RoutePoint> viaPoints;

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. The point
     * lists come from other rows and are passed in. Only the list matching the row's type is
     * iterated, and that one must be non-null.
     */
    public static Route2 fromCursor(Cursor cursor, List<GpxPoint> gpxPoints, List<RoutePoint> viaPoints) {
        return new Route2(cursor, gpxPoints, viaPoints);
    }

    /**
     * Converts a server route, turning nested DTO points into local GpxPoint or RoutePoint
     * objects.
     */
    public static Route2 fromDto(Route route) {
        return new Route2(route);
    }

    private Route2(Cursor cursor, List<GpxPoint> gpxPoints, List<RoutePoint> viaPoints) {
        this.id = SqliteTableUtil.getLong(cursor, "id");
        this.name = SqliteTableUtil.getString(cursor, "name");
        this.distance = SqliteTableUtil.getLong(cursor, "distance");
        // A missing or unknown routing_profile falls back to ECO, so routingProfile is never null
        // on this path. For example, "FAST" makes parse log an error and return null, which gives
        // ECO.
        RoutingProfile profile = RoutingProfile.parse(SqliteTableUtil.getString(cursor, "routing_profile"));
        this.routingProfile = profile == null?RoutingProfile.ECO:profile;

        this.createdOn = SqliteTableUtil.getString(cursor, "created_on");
        this.createdAt = SqliteTableUtil.getLong(cursor, "created_at");
        this.routable = SqliteTableUtil.getInt(cursor, "routable");
        this.lastModified = SqliteTableUtil.getLong(cursor, "last_modified");
        this.startId = SqliteTableUtil.getLong(cursor, "start_id");
        this.startName = SqliteTableUtil.getString(cursor, "start_name");
        this.startLatitude = SqliteTableUtil.getDouble(cursor, "start_latitude");
        this.startLongitude = SqliteTableUtil.getDouble(cursor, "start_longitude");
        this.destinationId = SqliteTableUtil.getLong(cursor, "destination_id");
        this.destinationName = SqliteTableUtil.getString(cursor, "destination_name");
        this.destinationLatitude = SqliteTableUtil.getDouble(cursor, "destination_latitude");
        this.destinationLongitude = SqliteTableUtil.getDouble(cursor, "destination_longitude");
        String typeName = SqliteTableUtil.getString(cursor, "type");
        // type is null when the column holds null or an unknown name. The branch below tests the
        // raw string, so such a route gets viaPoints.
        this.type = RouteType.parse(typeName);
        // GPX routes carry track points, all other route types carry via points
        if (RouteType.GPX.toString().equals(typeName)) {
            // Entries are copied into a new list, so later adds or removes on the caller's list do
            // not change this route.
            this.gpxPoints = new ArrayList<>();
            for (GpxPoint gpxPoint : gpxPoints) {
                this.gpxPoints.add(gpxPoint);
            }
            this.viaPoints = null;
        } else {
            this.viaPoints = new ArrayList<>();
            for (RoutePoint viaPoint : viaPoints) {
                this.viaPoints.add(viaPoint);
            }
            this.gpxPoints = null;
        }
    }

    private Route2(Route route) {
        this.id = route.getId();
        this.name = route.getName();
        this.distance = route.getDistance();
        // Same ECO fallback as the cursor path.
        RoutingProfile profile = RoutingProfile.parse(route.getRoutingProfile());
        this.routingProfile = profile == null?RoutingProfile.ECO:profile;
        this.createdOn = route.getCreatedOn();
        this.createdAt = route.getCreatedAt();
        this.routable = route.getRoutable();
        this.lastModified = route.getLastModifiedAt();
        // Start and destination must be present in the DTO; a null one throws NullPointerException
        // on these getter chains.
        this.startId = route.getStart().getId();
        this.startName = route.getStart().getName();
        this.startLatitude = route.getStart().getLatitude();
        this.startLongitude = route.getStart().getLongitude();
        this.destinationId = route.getDestination().getId();
        this.destinationName = route.getDestination().getName();
        this.destinationLatitude = route.getDestination().getLatitude();
        this.destinationLongitude = route.getDestination().getLongitude();
        String typeName = route.getType();
        this.type = RouteType.parse(typeName);
        if (RouteType.GPX.toString().equals(typeName)) {
            this.gpxPoints = new ArrayList<>();
            for (com.bosch.ebike.app.common.rest.dto.GpxPoint gpxPoint : route.getGpxPoints()) {
                this.gpxPoints.add(GpxPoint.fromRemote(gpxPoint));
            }
            this.viaPoints = null;
        } else {
            this.viaPoints = new ArrayList<>();
            // The DTO's intermediate destinations become the via points, each tagged with this
            // route's id so it can later be written with a route_id column.
            for (LocationDTO viaPoint : route.getIntermediateDestinations()) {
                this.viaPoints.add(RoutePoint.fromDto(viaPoint, route.getId()));
            }
            this.gpxPoints = null;
        }
    }

    public Route toDto() {
        Route route = new Route();
        // An id of 0 or less is not set, so a route with id 0 goes out without an explicit id.
        if (this.id > 0) {
            route.setId(this.id);
        }
        route.setName(this.name);
        route.setDistance(this.distance);
        // Sent as the enum constant name, the same form that RoutingProfile.parse accepts.
        route.setRoutingProfile(this.routingProfile.name());
        route.setCreatedOn(this.createdOn);
        route.setRoutable(this.routable);
        LocationDTO start = new LocationDTO();
        start.setId(this.startId);
        start.setName(this.startName);
        start.setLatitude(this.startLatitude);
        start.setLongitude(this.startLongitude);
        route.setStart(start);
        LocationDTO destination = new LocationDTO();
        destination.setId(this.destinationId);
        destination.setName(this.destinationName);
        destination.setLatitude(this.destinationLatitude);
        destination.setLongitude(this.destinationLongitude);
        route.setDestination(destination);
        // viaPoints is null for GPX routes read from a cursor or DTO, and then no intermediate
        // destinations are set.
        if (this.viaPoints != null) {
            List<LocationDTO> viaPoints = new ArrayList<>();
            for (RoutePoint viaPoint : this.viaPoints) {
                viaPoints.add(toViaPointDto(viaPoint));
            }
            route.setIntermediateDestinations(viaPoints);
        }
        // A null type is sent as null instead of failing.
        route.setType(this.type != null ? this.type.name() : null);
        // Tests the parsed type, not the raw string. For cursor- and DTO-built routes the two
        // agree, so gpxPoints is non-null here.
        if (RouteType.GPX == this.type) {
            List<com.bosch.ebike.app.common.rest.dto.GpxPoint> gpxPoints = new ArrayList<>();
            for (GpxPoint gpxPoint : this.gpxPoints) {
                // Only altitude, latitude and longitude are carried into each DTO point.
                com.bosch.ebike.app.common.rest.dto.GpxPoint gpxPointDto = new com.bosch.ebike.app.common.rest.dto.GpxPoint();
                gpxPointDto.setAltitude(gpxPoint.getAltitude());
                gpxPointDto.setLatitude(gpxPoint.getLatitude());
                gpxPointDto.setLongitude(gpxPoint.getLongitude());
                gpxPoints.add(gpxPointDto);
            }
            route.setGpxPoints(gpxPoints);
        }
        return route;
    }

    /**
     * Copies id, name and coordinates. The point's routeId has no place in LocationDTO and is left
     * out.
     */
    private LocationDTO toViaPointDto(RoutePoint viaPoint) {
        LocationDTO dto = new LocationDTO();
        dto.setId(viaPoint.getId());
        dto.setName(viaPoint.getName());
        dto.setLatitude(viaPoint.getLatitude());
        dto.setLongitude(viaPoint.getLongitude());
        return dto;
    }

    /**
     * Takes the Builder's lists by reference and applies no defaults. Unlike the cursor and DTO
     * paths, routingProfile and type may be null here.
     */
    private Route2(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.distance = builder.distance;
        this.routingProfile = builder.routingProfile;
        this.createdOn = builder.createdOn;
        this.createdAt = builder.createdAt;
        this.routable = builder.routable;
        this.lastModified = builder.lastModified;
        this.startId = builder.startId;
        this.startName = builder.startName;
        this.startLatitude = builder.startLatitude;
        this.startLongitude = builder.startLongitude;
        this.destinationId = builder.destinationId;
        this.destinationName = builder.destinationName;
        this.destinationLatitude = builder.destinationLatitude;
        this.destinationLongitude = builder.destinationLongitude;
        this.type = builder.type;
        this.gpxPoints = builder.gpxPoints;
        this.viaPoints = builder.viaPoints;
    }

    /**
     * Builds the route-table row using the same column names the cursor constructor reads.
     * routing_profile and type are left out, not stored as null, when they are null. Point lists
     * are not included.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", this.id);
        contentValues.put("name", this.name);
        contentValues.put("distance", this.distance);
        if (this.routingProfile != null) {
            contentValues.put("routing_profile", this.routingProfile.name());
        }
        contentValues.put("created_on", this.createdOn);
        contentValues.put("created_at", this.createdAt);
        contentValues.put("routable", this.routable);
        contentValues.put("last_modified", this.lastModified);
        contentValues.put("start_id", this.startId);
        contentValues.put("start_name", this.startName);
        contentValues.put("start_latitude", this.startLatitude);
        contentValues.put("start_longitude", this.startLongitude);
        contentValues.put("destination_id", this.destinationId);
        contentValues.put("destination_name", this.destinationName);
        contentValues.put("destination_latitude", this.destinationLatitude);
        contentValues.put("destination_longitude", this.destinationLongitude);
        if (this.type != null) {
            // These enums do not override toString, so this stores the constant name, which
            // RouteType.parse accepts when the row is read back.
            contentValues.put("type", this.type.toString());
        }
        return contentValues;

    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public long getDistance() {
        return this.distance;
    }

    public int getRoutable() {
        return this.routable;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public RoutingProfile getRoutingProfile() {
        return this.routingProfile;
    }

    public String getCreatedOn() {
        return this.createdOn;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public long getStartId() {
        return this.startId;
    }

    public String getStartName() {
        return this.startName;
    }

    public double getStartLatitude() {
        return this.startLatitude;
    }

    public double getStartLongitude() {
        return this.startLongitude;
    }

    public long getDestinationId() {
        return this.destinationId;
    }

    public String getDestinationName() {
        return this.destinationName;
    }

    public double getDestinationLatitude() {
        return this.destinationLatitude;
    }

    public double getDestinationLongitude() {
        return this.destinationLongitude;
    }

    public RouteType getType() {
        return this.type;
    }

    /**
     * Returns the internal list itself, or null when the route carries via points instead.
     */
    public List<GpxPoint> getGpxPoints() {
        return this.gpxPoints;
    }

    /**
     * Returns the internal list itself, or null for GPX routes read from a cursor or DTO.
     */
    public List<RoutePoint> getViaPoints() {
        return this.viaPoints;
    }

    /**
     * Builds a one-line dump of every field, including the full point lists, for logging.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Route{");
        sb.append("id=").append(this.id);
        sb.append(", name=").append(this.name);
        sb.append(", distance=").append(this.distance);
        sb.append(", routingProfile=").append(this.routingProfile);
        sb.append(", createdOn=").append(this.createdOn);
        sb.append(", createdAt=").append(this.createdAt);
        sb.append(", lastModified=").append(this.lastModified);
        sb.append(", startId=").append(this.startId);
        sb.append(", startName=").append(this.startName);
        sb.append(", startLatitude=").append(this.startLatitude);
        sb.append(", startLongitude=").append(this.startLongitude);
        sb.append(", destinationId=").append(this.destinationId);
        sb.append(", destinationName=").append(this.destinationName);
        sb.append(", destinationLatitude=").append(this.destinationLatitude);
        sb.append(", destinationLongitude=").append(this.destinationLongitude);
        sb.append(", type=").append(this.type);
        sb.append(", routable=").append(this.routable);
        sb.append(", gpxPoints=").append(this.gpxPoints);
        sb.append(", viaPoints=").append(this.viaPoints);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Mutable staging area for a new Route2. Only some fields have setters. The rest keep the
     * values copied from a source route, or stay 0 or null when the Builder starts empty.
     */
    public static class Builder {
        private long id;
        private String name;
        private long distance;
        private RoutingProfile routingProfile;
        private String createdOn;
        private long createdAt;
        private int routable;
        private long lastModified;
        private long startId;
        private String startName;
        private double startLatitude;
        private double startLongitude;
        private long destinationId;
        private String destinationName;
        private double destinationLatitude;
        private double destinationLongitude;
        private RouteType type;
        private List<GpxPoint> gpxPoints;
        private List<RoutePoint> viaPoints;

        public Builder() {
        }

        /**
         * Shares the source route's point lists instead of copying them, so the built route and
         * the source hold the same list objects.
         */
        public Builder(Route2 route2) {
            this.id = route2.getId();
            this.name = route2.getName();
            this.distance = route2.getDistance();
            this.routingProfile = route2.getRoutingProfile();
            this.createdOn = route2.getCreatedOn();
            this.createdAt = route2.getCreatedAt();
            this.routable = route2.getRoutable();
            this.lastModified = route2.getLastModified();
            this.startId = route2.getStartId();
            this.startName = route2.getStartName();
            this.startLatitude = route2.getStartLatitude();
            this.startLongitude = route2.getStartLongitude();
            this.destinationId = route2.getDestinationId();
            this.destinationName = route2.getDestinationName();
            this.destinationLatitude = route2.getDestinationLatitude();
            this.destinationLongitude = route2.getDestinationLongitude();
            this.type = route2.getType();
            this.gpxPoints = route2.getGpxPoints();
            this.viaPoints = route2.getViaPoints();
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDistance(long distance) {
            this.distance = distance;
            return this;
        }

        public Builder setRoutingProfile(RoutingProfile routingProfile) {
            this.routingProfile = routingProfile;
            return this;
        }

        public Builder setCreatedOn(String createdOn) {
            this.createdOn = createdOn;
            return this;
        }

        public Builder setStartLatitude(double startLatitude) {
            this.startLatitude = startLatitude;
            return this;
        }

        public Builder setStartLongitude(double startLongitude) {
            this.startLongitude = startLongitude;
            return this;
        }

        public Builder setDestinationLatitude(double destinationLatitude) {
            this.destinationLatitude = destinationLatitude;
            return this;
        }

        public Builder setDestinationLongitude(double destinationLongitude) {
            this.destinationLongitude = destinationLongitude;
            return this;
        }

        public Builder setType(RouteType type) {
            this.type = type;
            return this;
        }

        /**
         * Each call creates a new Route2 from the Builder's current values. The Builder stays
         * usable afterwards.
         */
        public Route2 build() {
            return new Route2(this);
        }

    }

    /**
     * Constant names must match the strings stored in routing_profile and sent by the server,
     * because parse uses valueOf, which is case-sensitive.
     */
    public static enum RoutingProfile {
        ECO,
        NICE,
        SHORT,
        ECO_45,
        NICE_45,
        SHORT_45;

        /**
         * Returns null instead of throwing for null or unknown names, logging each case. The
         * Route2 constructors turn that null into ECO.
         */
        public static RoutingProfile parse(String type) {
            if (type == null) {
                AppLog.error(TAG, "Invalid Profile type null");
                return null;
            }
            try {
                return RoutingProfile.valueOf(type);
            } catch (IllegalArgumentException e) {
                AppLog.error(TAG, "Invalid Profile type " + type);
                return null;
            }
        }

    }

    public static enum RouteType {
        GPX,
        NAVIGATION,
        TOUR,
        SEGMENTED;

        /**
         * Same contract as RoutingProfile.parse: null or unknown input is logged and yields null.
         * The Route2 constructors keep that null as the route's type.
         */
        public static RouteType parse(String type) {
            if (type == null) {
                AppLog.error(TAG, "Invalid Type null");
                return null;
            }
            try {
                return RouteType.valueOf(type);
            } catch (IllegalArgumentException e) {
                AppLog.error(TAG, "Invalid Type " + type);
                return null;
            }
        }

    }
}
