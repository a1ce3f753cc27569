// Stand-in for the Skobbler map SDK's SKSearchResult (not served by any registry): a found place, made from a platform Geocoder address.
package com.skobbler.ngx.search;

import android.location.Address;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SKSearchResult {
    public enum SKSearchResultType {
        COUNTRY, CITY, STREET, HOUSE_NUMBER
    }

    private final long id;
    private final String name;
    private final SKCoordinate location;
    private final SKAddress address;
    private final List<SKSearchResultParent> parentsList;

    /**
     * The name is the address's feature name (else its first line); the parents are its country,
     * city, street and house number where known; the id comes from the position.
     */
    public SKSearchResult(Address source) {
        this.location = new SKCoordinate(source.getLatitude(), source.getLongitude());
        this.id = Double.doubleToLongBits(source.getLatitude()) * 31 + Double.doubleToLongBits(source.getLongitude());
        this.name = source.getFeatureName() != null ? source.getFeatureName() : source.getAddressLine(0);
        this.address = new SKAddress(source.getLocality(), source.getSubThoroughfare(), source.getCountryCode());
        List<SKSearchResultParent> parents = new ArrayList<>();
        addParent(parents, SKSearchResultType.COUNTRY, source.getCountryName());
        addParent(parents, SKSearchResultType.CITY, source.getLocality());
        addParent(parents, SKSearchResultType.STREET, source.getThoroughfare());
        addParent(parents, SKSearchResultType.HOUSE_NUMBER, source.getSubThoroughfare());
        this.parentsList = Collections.unmodifiableList(parents);
    }

    private static void addParent(List<SKSearchResultParent> parents, SKSearchResultType type, String name) {
        if (name != null) {
            parents.add(new SKSearchResultParent(type, name));
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public SKAddress getAddress() {
        return address;
    }

    public List<SKSearchResultParent> getParentsList() {
        return parentsList;
    }

    @Override
    public String toString() {
        return "SKSearchResult{" + name + " at " + location + "}";
    }
}
