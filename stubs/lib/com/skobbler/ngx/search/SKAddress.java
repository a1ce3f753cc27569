// Stand-in for the Skobbler map SDK's search-result address (not served by any registry): city, house number and country code.
package com.skobbler.ngx.search;

public class SKAddress {
    private final String city;
    private final String houseNumber;
    private final String countryCode;

    SKAddress(String city, String houseNumber, String countryCode) {
        this.city = city;
        this.houseNumber = houseNumber;
        this.countryCode = countryCode;
    }

    public String getCity() {
        return city;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
