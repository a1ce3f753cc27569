/*
 * Turns coordinates into street addresses and country codes, and keeps the latest known device
 * position. Address and country lookups run on the supplied executor. They use the platform
 * Geocoder when the network is connected and MapSdk reverse geocoding otherwise. Address results
 * and errors go out as EventBus events, while country codes and current positions go to caller
 * callbacks. lastLocation is shared: both the sticky LocationData subscription and
 * resolveCurrentLocation write it, so getLastLocation returns whichever wrote last, or null before
 * either.
 */
package com.bosch.ebike.app.common.locations;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.bosch.ebike.app.common.locations.geocoding.LocationData;
import com.bosch.ebike.app.common.locations.geocoding.LocationError;
import com.bosch.ebike.app.common.locations.geocoding.Place2;
import com.bosch.ebike.app.common.map.DeviceInfo;
import com.bosch.ebike.app.common.map.MapSdk;
import com.bosch.ebike.app.common.system.GpsPosition;
import com.bosch.ebike.app.common.user.model.Location2;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class that is responsible for requests of geocoding information.
 */
public class LocationGeocoder {
	// region Class Members

	private static final String TAG = "e";
	private GpsPosition lastLocation;
	private final Context context;
	private final EventBus eventBus;
	private final ScheduledExecutorService executor;

	// endregion

	public LocationGeocoder(final Context context, final EventBus eventBus, final ScheduledExecutorService executor) {
		this.context = context;
		this.eventBus = eventBus;
		// The guard keeps a repeated register call for the same instance from throwing, since
		// EventBus rejects duplicate registration. Because the subscription is sticky, registering
		// delivers the most recent LocationData at once, so lastLocation can already be filled
		// when the constructor returns.
		if (!eventBus.isRegistered(this)) {
			eventBus.register(this);
		}
		this.executor = executor;
	}

	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onNewLocationEvent(final LocationData location) {
		lastLocation = GpsPosition
			.create(System.currentTimeMillis(), location.getLatitude(), location.getLongitude());
	}

	/**
	 * Results are posted, not returned: a Place2 on success, or a LocationError of NETWORK_ERROR
	 * when Geocoder throws IOException, INVALID_COORDINATES when it rejects the coordinates (for
	 * example a latitude of 95), or NO_ADDRESS when nothing usable comes back.
	 */
	public void reverseGeocode(final Location2 location) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!AppUtils.isNetworkConnected(context)) {
					notifyDeviceAddress(MapSdk.reverseGeocode(location));
				} else {
					// Uses the first locale of the device configuration, so the returned address
					// strings follow that locale.
					Geocoder geocoder = new Geocoder(context, getLocale());
					List<Address> addresses;
					try {
						addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					} catch (IOException e) {
						eventBus.post(new LocationError(LocationError.ErrorType.NETWORK_ERROR));
						return;
					} catch (IllegalArgumentException e) {
						eventBus.post(new LocationError(LocationError.ErrorType.INVALID_COORDINATES));
						return;
					}
					notifyAddress(addresses);
				}
			}
		});
	}

	/**
	 * Play services delivers the success or failure listener on the main thread by default. A
	 * SecurityException from missing location permission is reported at once as a null position.
	 */
	public void resolveCurrentLocation(final CurrentLocationCallback callback) {
		FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
		try {
			client.getLastLocation().addOnSuccessListener(location -> notifyCurrentLocation(callback, location)).addOnFailureListener((OnFailureListener) exception -> notifyCurrentLocationFailure(callback, exception));
		} catch (SecurityException e) {
			callback.onCurrentLocation(null);
		}

	}

	/**
	 * Updates the shared lastLocation before handing the same position to the callback, so
	 * getLastLocation agrees with what the caller just received.
	 */
	private void notifyCurrentLocation(final CurrentLocationCallback callback, Location location) {
		if (location != null) {
			lastLocation = GpsPosition.create(System.currentTimeMillis(), location.getLatitude(), location.getLongitude());
			callback.onCurrentLocation(lastLocation);
		}
	}

	private static void notifyCurrentLocationFailure(final CurrentLocationCallback callback, final Exception exception) {
		callback.onCurrentLocation(null);
	}

	public GpsPosition getLastLocation() {
		return lastLocation;
	}

	public interface CurrentLocationCallback {
		void onCurrentLocation(GpsPosition position);
	}

	public interface CountryCodeCallback {
		void onCountryCodeForCoordinates(String countryCode, double latitude, double longitude);
	}

	/**
	 * Method that reverse geocodes coordinates to the country code. The result is published to the
	 * {@link CountryCodeCallback} callback provided by the caller.
	 *
	 * @param latitude  latitude coordinate
	 * @param longitude longitude coordinate
	 * @param callback  {@link CountryCodeCallback} parameter that needs to be implemented by the caller to obtain the result.
	 */
	public void fetchCountryCode(final double latitude,
								 final double longitude,
								 final CountryCodeCallback callback) {
		// Returns immediately; the callback later runs on an executor thread, not on the caller's
		// thread.
		executor.submit(() -> fetchCountryCodeFromGoogle(latitude, longitude, callback));
	}

	/**
	 * Tries Geocoder first and falls back to MapSdk when offline or when Geocoder throws
	 * IOException. Coordinates that Geocoder rejects, for example a longitude of 200, still
	 * produce a callback with an empty code, as does an empty result list.
	 */
	private void fetchCountryCodeFromGoogle(final double latitude,
											final double longitude,
											final CountryCodeCallback callback) {
		if (!AppUtils.isNetworkConnected(context)) {
			fetchCountryCodeFromSkobbler(latitude, longitude, callback);
			return;
		}

		String result = "";
		try {
			Geocoder gcd = new Geocoder(context);
			List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				result = address.getCountryCode();
			}

			if (callback != null) {
				AppLog.debug(TAG, "fetchCountryCodeFromGoogle");
				callback.onCountryCodeForCoordinates(result, latitude, longitude);
			}
		} catch (IOException e) {
			fetchCountryCodeFromSkobbler(latitude, longitude, callback);
		} catch (IllegalArgumentException e) {
			if (callback != null) {
				callback.onCountryCodeForCoordinates(result, latitude, longitude);
			}
		}
	}

	private void fetchCountryCodeFromSkobbler(final double latitude,
											  final double longitude,
											  final CountryCodeCallback callback) {
		// Wraps the raw coordinates in a Location2 so the same MapSdk call as the address path can
		// be reused; a null DeviceInfo yields an empty string for the callback.
		DeviceInfo deviceInfo = MapSdk
			.reverseGeocode(new Location2.LocationBuilder().setLatitude(latitude).setLongitude(longitude).build());
		if (callback != null) {
			AppLog.debug(TAG, "fetchCountryCodeFromSkobbler");
			callback.onCountryCodeForCoordinates(deviceInfo != null ? deviceInfo.getHardwareVersion() : "", latitude, longitude);
		}
	}

	/**
	 * Only the first address is used, and it must have a thoroughfare. A null list, an empty list
	 * or a blank thoroughfare all post NO_ADDRESS.
	 */
	private void notifyAddress(List<Address> addresses) {
		if (addresses != null && addresses.size() != 0) {
			final Address address = addresses.get(0);
			if (TextUtils.isEmpty(address.getThoroughfare())) {
				eventBus.post(new LocationError(LocationError.ErrorType.NO_ADDRESS));
			} else {
				eventBus.post(new Place2(address.getThoroughfare(), address.getSubThoroughfare(),
					address.getLocality()));
			}
		} else {
			eventBus.post(new LocationError(LocationError.ErrorType.NO_ADDRESS));
		}
	}

	/**
	 * A null result or an empty serial number posts NO_ADDRESS; otherwise the three strings go
	 * into a Place2 in serial, software, part order.
	 */
	private void notifyDeviceAddress(DeviceInfo addresses) {
		if (addresses == null) {
			eventBus.post(new LocationError(LocationError.ErrorType.NO_ADDRESS));
		} else {
			String serialNumber = addresses.getSerialNumber();
			String hardVersion = addresses.getPartNumber();
			String swVersion = addresses.getSoftwareVersion();
			if (TextUtils.isEmpty(serialNumber)) {
				eventBus.post(new LocationError(LocationError.ErrorType.NO_ADDRESS));
			} else {
				eventBus.post(new Place2(serialNumber, swVersion, hardVersion));
			}
		}
	}

	private Locale getLocale() {
		// Configuration.getLocales exists only from API 24 (N); older devices read the single
		// deprecated locale field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return context.getResources().getConfiguration().getLocales().get(0);
		} else {
			//noinspection deprecation
			return context.getResources().getConfiguration().locale;
		}
	}
}
