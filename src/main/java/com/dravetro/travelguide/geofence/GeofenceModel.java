/*
 * Keeps one fence's centre, radius, expiry and transition mask, all fixed at construction, and
 * builds a fresh Play services Geofence from them on each toGeofence call. The fence id becomes
 * the Geofence request id, which is how a reported transition is matched back to this model.
 */
package com.dravetro.travelguide.geofence;

import com.google.android.gms.location.Geofence;

/**
 * A named circular fence kept in GeofenceStore, and the Geofence that is registered for it.
 */
public class GeofenceModel {

    private final String id;
    private final double latitude, longitude;
    private final float radius;
    private final long expirationDuration;
    private final int transitionType;

    public GeofenceModel(String id, double latitude, double longitude, float radius, long expirationDuration, int transitionType) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionType = transitionType;
    }

    public String getId() {
        return id;
    }

    public Geofence toGeofence() {
        // The one-minute loitering delay only matters when transitionType includes the dwell
        // transition.
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expirationDuration)
                .setTransitionTypes(transitionType)
                .setLoiteringDelay(60 * 1000)
                .build();
    }
}
