/*
 * Models a saved route in both directions of JSON: Gson fills it from a routes response, and
 * setters let a route be assembled for sending. It holds start and destination, optional
 * intermediate stops, a GPX track, and creation and modification values. The deleted flag and the
 * alternative points have no accessor here and are set or read only by Gson. createdAt and
 * lastModifiedAt have getters but no setters, so only parsing fills them.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data Transfer Object that represent a route.
 */
public class Route {

    @SerializedName("id")
    private Long id;

    @Expose
    @SerializedName("start")
    private LocationDTO start;

    @Expose
    @SerializedName("destination")
    private LocationDTO destination;

    /**
     * Null when the key is absent; an empty JSON array gives an empty list.
     */
    @Expose
    @SerializedName("intermediate_destinations")
    private List<LocationDTO> intermediateDestinations;

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * Primitive long, so a route parsed without a distance key reads as 0.
     */
    @Expose
    @SerializedName("distance")
    private long distance;

    @Expose
    @SerializedName("routing_profile")
    private String routingProfile;

    @Expose
    @SerializedName("created_at")
    private Long createdAt;

    @Expose
    @SerializedName("created_on")
    private String createdOn;

    @Expose
    @SerializedName("type")
    private String type;

    /**
     * Kept as the int the JSON carries, not converted to a boolean.
     */
    @Expose
    @SerializedName("routable")
    private int routable;

    @Expose
    @SerializedName("last_modified_at")
    private Long lastModifiedAt;

    /**
     * Primitive int, so a missing deleted key reads as 0.
     */
    @Expose
    @SerializedName("deleted")
    private int deleted;

    /**
     * setGpxPoints stores the caller's list reference, so later changes to that list show in this
     * route and in its serialized form.
     */
    @Expose
    @SerializedName("gpx_points")
    private List<GpxPoint> gpxPoints;

    /**
     * No method in this class reads or sets this list; only Gson fills it or writes it out.
     */
    @Expose
    @SerializedName("alternative_gpx_points")
    private List<GpxPoint> alternativeGpxPoints;

    public Long getId() {
        return id;
    }

    public LocationDTO getStart() {
        return start;
    }

    public LocationDTO getDestination() {
        return destination;
    }

    public List<LocationDTO> getIntermediateDestinations() {
        return intermediateDestinations;
    }

    public String getName() {
        return name;
    }

    public long getDistance() {
        return distance;
    }

    public String getRoutingProfile() {
        return routingProfile;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getType() {
        return type;
    }

    public int getRoutable() {
        return routable;
    }

    public Long getLastModifiedAt() {
        return lastModifiedAt;
    }

    public List<GpxPoint> getGpxPoints() {
        return gpxPoints;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setStart(final LocationDTO start) {
        this.start = start;
    }

    public void setDestination(final LocationDTO destination) {
        this.destination = destination;
    }

    public void setIntermediateDestinations(final List<LocationDTO> intermediateDestinations) {
        this.intermediateDestinations = intermediateDestinations;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDistance(final long distance) {
        this.distance = distance;
    }

    public void setRoutingProfile(final String routingProfile) {
        this.routingProfile = routingProfile;
    }

    public void setCreatedOn(final String createdOn) {
        this.createdOn = createdOn;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setRoutable(final int routable) {
        this.routable = routable;
    }

    public void setGpxPoints(final List<GpxPoint> gpxPoints) {
        this.gpxPoints = gpxPoints;
    }
}
