/*
 * Immutable postal address copied from the REST transfer object Address2 and turned into the
 * protobuf AddressProtos.Address on demand. It is Serializable for Java serialisation, and the
 * SerializedName keys map its fields for Gson. Data enters only through fromData, which copies
 * each field and wraps the nested coordinates in Location2; it leaves through toProto or the
 * getters. equals and hashCode cover all nine fields, so addresses built from identical source
 * data are interchangeable as set members or map keys.
 */
package com.bosch.ebike.app.common.user.model;

import android.support.annotation.Keep;

import com.bosch.ebike.app.common.communication.coap.protobuf.coap.AddressProtos;
import com.bosch.ebike.app.common.rest.dto.Address2;
import com.google.gson.annotations.SerializedName;
import com.google.protobuf.Timestamp;

import java.io.Serializable;
import java.util.Objects;

public class Address implements Serializable {

    @SerializedName("street")
    private final String street;

    /**
     * The JSON key is "number" while the field, getter and proto setter all use streetNumber.
     */
    @SerializedName("number")
    private final String streetNumber;

    @SerializedName("city")
    private final String city;

    @SerializedName("state")
    private final String state;

    @SerializedName("country")
    private final String country;

    @SerializedName("zip")
    private final String zip;

    @SerializedName("name")
    private final String name;

    /**
     * A boxed Long, so an absent time stays null and toProto can leave the timestamp unset.
     */
    @SerializedName("creation")
    private final Long creation;

    /**
     * Coordinates as Location2; toProto nests that object's own proto form.
     */
    @SerializedName("location")
    private final Location2 location;

    /**
     * A null source yields null instead of throwing, so callers must null-check the result.
     */
    public static Address fromData(Address2 address2, Type type) {
        return address2 != null ? new Address(address2) : null;
    }

    /**
     * Keep tells the Android code shrinker to retain each constant and its name.
     */
    public enum Type {
        @Keep
        HOME, @Keep WORK
    }

    /**
     * Copies each value from Address2 unchanged. Location2.fromData dereferences its argument, so
     * the Address2 passed in needs a non-null location.
     */
    private Address(Address2 address2) {
        this.street = address2.getStreet();
        this.streetNumber = address2.getNumber();
        this.city = address2.getCity();
        this.state = address2.getState();
        this.country = address2.getCountry();
        this.zip = address2.getZip();
        this.name = address2.getName();
        this.creation = address2.getCreatedAt();
        this.location = Location2.fromData(address2.getLocation());
    }

    /**
     * Each setter is guarded because protobuf builders throw on null; a skipped field keeps its
     * proto default.
     */
    public AddressProtos.Address toProto() {
        final AddressProtos.Address.Builder builder = AddressProtos.Address.newBuilder();
        if (street != null) {
            builder.setStreet(street);
        }
        if (streetNumber != null) {
            builder.setStreetNumber(streetNumber);
        }
        if (city != null) {
            builder.setCity(city);
        }
        if (country != null) {
            builder.setCountry(country);
        }
        if (zip != null) {
            builder.setZip(zip);
        }
        if (name != null) {
            builder.setName(name);
        }
        // Integer division drops the sub-second part: 1,600,000,123,456 ms becomes 1,600,000,123
        // seconds, and nanos stay zero.
        if (creation != null) {
            // creation is in milliseconds, the proto timestamp takes seconds
            builder.setCreatedAt(Timestamp.newBuilder().setSeconds(creation / 1000).build());
        }
        // Location2.toProto scales the degrees to fixed-point integers.
        if (location != null) {
            builder.setLocation(location.toProto());
        }
        return builder.build();
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getZip() {
        return zip;
    }

    public String getName() {
        return name;
    }

    public Long getCreation() {
        return creation;
    }

    public Location2 getLocation() {
        return location;
    }

    /**
     * Uses getClass, so an instance of a subclass never equals an Address; all nine fields,
     * including creation and location, must match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Address address = (Address) o;
        return Objects.equals(street, address.street) &&
                Objects.equals(streetNumber, address.streetNumber) &&
                Objects.equals(city, address.city) &&
                Objects.equals(state, address.state) &&
                Objects.equals(country, address.country) &&
                Objects.equals(zip, address.zip) &&
                Objects.equals(name, address.name) &&
                Objects.equals(creation, address.creation) &&
                Objects.equals(location, address.location);
    }

    /**
     * Hashes the same nine fields that equals compares, so equal addresses always share a hash
     * code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(street, streetNumber, city, state, country, zip, name, creation, location);
    }

    @Override
    public String toString() {
        return "Address{" +
                "street='" + street + '\'' +
                ", number='" + streetNumber + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", country='" + country + '\'' +
                ", zip='" + zip + '\'' +
                ", name=" + name +
                ", creation=" + creation +
                ", location=" + location +
                '}';
    }
}
