/*
 * Collects all fences currently in GeofenceStore into one GeofencingRequest. It hands that request
 * to the Play services geofencing client with a PendingIntent that starts GeofenceReceiver on each
 * transition.
 */
package com.dravetro.travelguide.geofence;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Started by the geofencing alarm; registers every fence of GeofenceStore, with GeofenceReceiver
 * as the service that receives the transitions.
 */
public class GeolocationService extends IntentService {

    public GeolocationService() {
        super("GeolocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<Geofence> geofences = new ArrayList<>();
        for (GeofenceModel model : GeofenceStore.getInstance().getGeofences().values()) {
            geofences.add(model.toGeofence());
        }
        // INITIAL_TRIGGER_ENTER makes a fence the device is already inside report an enter right
        // after it is added.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every run, so
        // repeated registrations share one target.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                new Intent(this, GeofenceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Without location permission addGeofences throws SecurityException. It is logged, and no
        // fence is registered on this run.
        try {
            LocationServices.getGeofencingClient(this).addGeofences(request, pendingIntent);
        } catch (SecurityException e) {
            Log.e("GeolocationService", "no location permission", e);
        }
    }
}
