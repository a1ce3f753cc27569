// Stand-in for Play services' FusedLocationProviderClient (play-services-location, not served): reads and tracks fixes through the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager manager;
    /** By callback, whichever client made the request: a repeated request replaces the earlier one. */
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix over all providers, or null when none has one. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    /**
     * Listens to GPS and network for a high-accuracy request, else to network (GPS when the device
     * has no network provider). Each fix becomes a LocationResult; a provider turned on or off
     * re-reports availability, which is also reported once at the start.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final Looper target = looper != null ? looper : (Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        final List<String> providers = providersFor(request);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(availability(providers));
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(availability(providers));
            }
        };
        for (String provider : providers) {
            // The request's fastest interval goes unused, while the library may deliver fixes at
            // that faster rate.
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, target);
        }
        listeners.put(callback, listener);
        new Handler(target).post(() -> callback.onLocationAvailability(availability(providers)));
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private List<String> providersFor(LocationRequest request) {
        List<String> all = manager.getAllProviders();
        List<String> providers = new ArrayList<>();
        // Every priority but high accuracy, no-power included, listens as balanced does, while the
        // library's no-power requests no fixes of its own.
        boolean highAccuracy = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        if ((highAccuracy || !all.contains(LocationManager.NETWORK_PROVIDER)) && all.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (all.contains(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    private LocationAvailability availability(List<String> providers) {
        boolean available = false;
        for (String provider : providers) {
            available |= manager.isProviderEnabled(provider);
        }
        return new LocationAvailability(available);
    }
}
