/*
 * Adapts an app-side place id, name and Location2 into the Places compat Place interface,
 * converting the coordinates into a LatLng once at construction. Only id, name and coordinates
 * carry data; every other Place accessor returns null or 0.
 */
package com.bosch.ebike.app.common.locations;

import android.net.Uri;

import com.bosch.ebike.app.common.user.model.Location2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.Place;

import java.util.List;
import java.util.Locale;

public class UserPlace implements Place {

	private String id;
	private String name;
	private LatLng latLng;

	/**
	 * Returns this same instance through asPlace, not a copy.
	 */
	@Override
	public Object freeze() {
		return asPlace();
	}

	/**
	 * locationObject must be non-null; its coordinates are read once into the LatLng, so later
	 * changes to it are not reflected here.
	 */
	public UserPlace(String id, String name, Location2 locationObject) {
		this.id = id;
		this.name = name;
		this.latLng = new LatLng(locationObject.getLatitude(), locationObject.getLongitude());
	}



	@Override
	public String getId() {
		return id;
	}

	@Override
	public CharSequence getName() {
		return name;
	}

	@Override
	public LatLng getLatLng() {
		return latLng;
	}

	public Place asPlace() {
		return this;
	}

	@Override
	public CharSequence getAddress() {
		return null;
	}

	@Override
	public CharSequence getAttributions() {
		return null;
	}

	@Override
	public Locale getLocale() {
		return null;
	}

	@Override
	public CharSequence getPhoneNumber() {
		return null;
	}

	@Override
	public List<Integer> getPlaceTypes() {
		return null;
	}

	@Override
	public int getPriceLevel() {
		return 0;
	}

	@Override
	public float getRating() {
		return 0;
	}

	@Override
	public LatLngBounds getViewport() {
		return null;
	}

	@Override
	public Uri getWebsiteUri() {
		return null;
	}
}
