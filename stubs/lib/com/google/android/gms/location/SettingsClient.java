// Stand-in for Play services' SettingsClient (play-services-location, not served): checks location settings against the platform LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * The check runs at once and the Task is already complete on return, whereas Play services
     * completes it later.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        Status status = check(context, request);
        if (status.isSuccess()) {
            return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(status)));
        }
        return Tasks.forException(status.hasResolution() ? new ResolvableApiException(status) : new ApiException(status));
    }

    /**
     * A high-accuracy request needs the GPS provider on, any other request GPS or network. A
     * needed provider the device lacks cannot be fixed; one that is off can be, in the system's
     * location settings.
     */
    static Status check(Context context, LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean needsGps = false;
        for (LocationRequest each : request.getLocationRequests()) {
            needsGps |= each.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        boolean hasGps = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean hasNetwork = manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsOn = hasGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkOn = hasNetwork && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (needsGps ? gpsOn : (gpsOn || networkOn)) {
            return new Status(LocationSettingsStatusCodes.SUCCESS);
        }
        if (needsGps ? !hasGps : !(hasGps || hasNetwork)) {
            return new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "No location provider for this request");
        }
        // This resolution opens the system location settings screen, whereas Play services shows a
        // dialog that turns location on in place.
        PendingIntent resolution = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is turned off", resolution);
    }
}
