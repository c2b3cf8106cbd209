/*
 * Holds the geofence definitions as a process-wide singleton keyed by request id, created when the
 * class loads, with one fence watching enter, exit and dwell.
 */
package com.dravetro.travelguide.geofence;

import android.text.format.DateUtils;

import com.google.android.gms.location.Geofence;

import java.util.HashMap;

public class GeofenceStore {
    private static final long GEOFENCE_EXPIRATION_IN_HOURS = 12;
    /**
     * 12 hours times 3,600,000 ms per hour gives 43,200,000 ms.
     */
    public static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS = GEOFENCE_EXPIRATION_IN_HOURS * DateUtils.HOUR_IN_MILLIS;

    private static GeofenceStore instance = new GeofenceStore();

    protected HashMap<String, GeofenceModel> geofences = new HashMap<String, GeofenceModel>();


    private GeofenceStore() {
        geofences.put("Frixou", new GeofenceModel("Frixou", 37.9670767, 23.6421501, 1000.0f, GEOFENCE_EXPIRATION_IN_MILLISECONDS, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL));
    }


    public static GeofenceStore getInstance() {
        return instance;
    }

    /**
     * Returns the live map, so any change a caller makes affects every later lookup.
     */
    public HashMap<String, GeofenceModel> getGeofences() {
        return geofences;
    }
}
