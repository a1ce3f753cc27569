/*
 * Bound service that streams high-accuracy device locations onto the default EventBus. Binding
 * starts tracking: it checks restrictions from the location manager, then the Play services
 * location settings, and requests updates on a dedicated HandlerThread only if both pass. Each fix
 * is posted as a sticky LocationData, and availability changes as LocationAvailabilityEvent; any
 * blocking condition is posted as a ReasonResult instead. A ProvidersChangedEvent retries tracking
 * once all restrictions clear, and onDestroy removes updates, stops the thread and unregisters.
 */
package com.bosch.ebike.app.common.locations;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.locations.geocoding.LocationAvailabilityEvent;
import com.bosch.ebike.app.common.locations.geocoding.LocationData;
import com.bosch.ebike.app.common.locations.geocoding.LocationResult2;
import com.bosch.ebike.app.common.locations.geocoding.ProvidersChangedEvent;
import com.bosch.ebike.app.common.locations.geocoding.ReasonResult;
import com.bosch.ebike.app.common.util.AppLog;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackingService extends Service {

	private static final String TAG = TrackingService.class.getSimpleName();

	private final IBinder binder = new LocalBinder();
	private FusedLocationProviderClient locationClient;
	private HandlerThread handlerThread;
	/**
	 * Created with the service but only invoked after requestLocationUpdates, by which time
	 * onCreate has set eventBus. It runs on the HandlerThread looper, so these events are posted
	 * from that thread.
	 */
	private LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			super.onLocationResult(locationResult);

			if (locationResult == null) {
				return;
			}

			Location location = locationResult.getLastLocation();
			if (location != null) {
				// Sticky so subscribers that register later, such as LocationGeocoder, still
				// receive the newest fix immediately.
				eventBus.postSticky(new LocationData(location));
			}
		}

		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability) {
			super.onLocationAvailability(locationAvailability);

			eventBus.post(new LocationAvailabilityEvent(locationAvailability.isLocationAvailable()));
		}
	};

	private LocationRestrictionMonitor restrictionsChecker;
	private EventBus eventBus;

	@Override
	public IBinder onBind(Intent intent) {
		AppLog.verbose(TAG, " --> onBind()");

		// onCreate always precedes onBind, so restrictionsChecker and eventBus are ready here.
		startTracking();

		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (restrictionsChecker == null) {
			restrictionsChecker = AppServices.getInstance().getLocationManager();
		}

		eventBus = EventBus.getDefault();
		// Guards against EventBus throwing on a duplicate registration.
		if (!eventBus.isRegistered(this)) {
			eventBus.register(this);
		}
	}

	/**
	 * Checks run in order of precedence: missing fine-location permission is reported before
	 * missing Google services, which comes before location being off, and any other restriction
	 * maps to UNKNOWN. For example, a set holding both the permission and GPS restrictions posts
	 * only NEED_PERMISSION. Only an empty set reaches the settings check.
	 */
	private void startTracking() {
		Set<LocationRestrictionMonitor.Restriction> restrictions = restrictionsChecker.getRestrictions();

		if (restrictions.contains(LocationRestrictionMonitor.Restriction.ACCESS_TO_FINE_LOCATIONS)) {
			eventBus.post(new ReasonResult(LocationResult2.Reason.NEED_PERMISSION ));
			return;
		}

		if (restrictions.contains(LocationRestrictionMonitor.Restriction.GOOGLE_SERVICES)) {
			eventBus.post(new ReasonResult(LocationResult2.Reason.SERVICES_UNAVAILABLE));
			return;
		}

		if (restrictions.contains(LocationRestrictionMonitor.Restriction.GPS_AND_NETWORK_ENABLED)) {
			eventBus.post(new ReasonResult(LocationResult2.Reason.LOCATION_OFF));
			return;
		}

		if (!restrictions.isEmpty()) {
			eventBus.post(new ReasonResult(LocationResult2.Reason.UNKNOWN));
			return;
		}

		locationClient = LocationServices.getFusedLocationProviderClient(this);
		final LocationRequest locationRequest = createLocationRequest();
		checkLocationSettings(locationRequest);
	}

	private LocationRequest createLocationRequest() {
		LocationRequest mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Asks for a fix about every 2000 ms and accepts fixes as often as every 1000 ms when
		// other requests produce them faster.
		mLocationRequest.setInterval(2000);
		mLocationRequest.setFastestInterval(1000);
		return mLocationRequest;
	}

	private void checkLocationSettings(final LocationRequest locationRequest) {
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		builder.addLocationRequest(locationRequest);
		LocationSettingsRequest locationSettingsRequest = builder.build();

		// Success goes straight to requesting updates; failure is mapped by status code.
		// RESOLUTION_REQUIRED becomes LOCATION_OFF and SETTINGS_CHANGE_UNAVAILABLE becomes
		// UNKNOWN. Any other code is only logged, so tracking then stays idle without posting a
		// ReasonResult.
		LocationServices.getSettingsClient(this).checkLocationSettings(locationSettingsRequest)
		  .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
				@Override
				public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
					requestLocationUpdates(locationRequest);
				}
			})
		  .addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					int statusCode = ((ApiException) e).getStatusCode();
					switch (statusCode) {
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							eventBus.post(new ReasonResult(LocationResult2.Reason.LOCATION_OFF));
							break;
						case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
							// Location settings are inadequate, and cannot be
							// fixed here. Fix in Settings.
							eventBus.post(new ReasonResult(LocationResult2.Reason.UNKNOWN));
							break;

						default:
							AppLog.verbose(TAG, "LocationSettings other statusCode: " + statusCode);
					}
				}
			});
	}

	/**
	 * The first call starts a HandlerThread whose looper delivers callback results. The cached last
	 * location is posted first, so subscribers get a position before the first live fix.
	 */
	private void requestLocationUpdates(final LocationRequest locationRequest) {
		try {
			if (handlerThread == null) {
				handlerThread = new HandlerThread("LocationTrackingThread");
				handlerThread.start();
			}
			locationClient.getLastLocation()
			  .addOnSuccessListener(new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						if (location != null) {
							eventBus.postSticky(new LocationData(location));
						}
					}
				});
			// Registering with the HandlerThread looper keeps fix delivery off the main thread.
			locationClient.requestLocationUpdates(locationRequest, locationCallback, handlerThread.getLooper());
		} catch (SecurityException e) {
			eventBus.post(new ReasonResult(LocationResult2.Reason.NEED_PERMISSION));
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// locationClient stays null when tracking never passed the restriction checks, so there is
		// nothing to remove.
		if (locationClient != null) {
			locationClient.removeLocationUpdates(locationCallback);
		}

		if (handlerThread != null) {
			handlerThread.quit();
			handlerThread = null;
		}

		eventBus.unregister(this);

		AppLog.verbose(TAG, " --> onDestroy(), there is no onUnbind()");
	}

	/**
	 * Retries only when every restriction has cleared; partial changes are ignored until then.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onImposedLocationRestrictionsChangedEvent(ProvidersChangedEvent event) {
		Set<LocationRestrictionMonitor.Restriction> restrictions = restrictionsChecker.getRestrictions();
		if (restrictions.isEmpty()) {
			startTracking();
		}
	}

	public class LocalBinder extends Binder {


	}


}
