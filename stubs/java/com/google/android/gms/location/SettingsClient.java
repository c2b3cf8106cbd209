// Stand-in for Google Play services location (a device): the settings check passes while Android's
// LocationManager has a provider enabled, and otherwise cannot be fixed from the app.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        // The request is ignored and any enabled provider passes, unlike Play services, which
        // checks what is asked.
        if (locationManager.getProviders(true).isEmpty()) {
            return Task.failed(new ApiException(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE));
        }
        return Task.succeeded(new LocationSettingsResponse());
    }
}
