/*
 * Pairs the coordinates of a location with a list of map packages, converting each package into a
 * PackageDownload. Instances are made only through the static create method, which passes its
 * arguments straight to the private constructor.
 */
package com.bosch.ebike.app.common.download.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.bosch.ebike.app.common.download.store.MapPackage;
import com.bosch.ebike.app.common.user.model.Location2;

public final class LocationPackages implements Serializable {
    private final Double latitude;
    private final Double longitude;
    private final List<PackageDownload> packages = new ArrayList<>();

    /**
     * Packages keep the input order. The coordinates are copied once at construction, so later
     * changes to the location object do not affect them.
     */
    private LocationPackages(List<MapPackage> mapPackages, Location2 location) {
        for (MapPackage mapPackage : mapPackages) {
            packages.add(new PackageDownload(mapPackage));
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    public static LocationPackages create(List<MapPackage> mapPackages, Location2 location) {
        return new LocationPackages(mapPackages, location);
    }

    public List<PackageDownload> getPackages() {
        return Collections.unmodifiableList(packages);
    }
}
