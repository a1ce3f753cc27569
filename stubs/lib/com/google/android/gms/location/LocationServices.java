// Stand-in for Play services' LocationServices (play-services-location, not served): entry points to the location stand-ins.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;

public final class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API");

    public static final SettingsApi SettingsApi = (client, request) -> {
        if (!client.hasApi(API)) {
            throw new IllegalArgumentException("GoogleApiClient is not configured to use the LocationServices.API");
        }
        return new PendingResult<>(new LocationSettingsResult(SettingsClient.check(client.getContext(), request)));
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
