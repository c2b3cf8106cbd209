// Stand-in for Google Play services geofencing (a device): on each registration it compares the
// device's location from Android's LocationManager with the fences and sends every enter or exit
// to the given PendingIntent, in the form GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {
    /** Per app: whether the device was last seen inside each fence, by request id. */
    private static final Map<Context, Map<String, Boolean>> INSIDE = new WeakHashMap<>();
    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        synchronized (INSIDE) {
            if (!INSIDE.containsKey(this.context)) {
                INSIDE.put(this.context, new HashMap<String, Boolean>());
            }
        }
    }

    /**
     * Fences are judged only when this is called, against the last known fix; Play services keeps
     * monitoring them afterwards.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location device = FusedLocationProviderClient.lastLocation(locationManager);
        if (device == null) {
            return Task.succeeded(null);
        }
        Map<Integer, List<String>> idsByTransition = new HashMap<>();
        synchronized (INSIDE) {
            for (Geofence geofence : request.geofences) {
                Geofence.Fence fence = (Geofence.Fence) geofence;
                float[] distance = new float[1];
                Location.distanceBetween(device.getLatitude(), device.getLongitude(), fence.latitude, fence.longitude, distance);
                boolean inside = distance[0] <= fence.radius;
                Boolean before = INSIDE.get(context).put(fence.requestId, inside);
                int transition;
                if (before == null) {
                    // Only INITIAL_TRIGGER_ENTER is honoured on first sight; an initial exit and
                    // any dwell transition are never sent, unlike Play services.
                    transition = inside && (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0 ? Geofence.GEOFENCE_TRANSITION_ENTER : 0;
                } else {
                    transition = before == inside ? 0 : inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                if ((transition & fence.transitionTypes) != 0) {
                    if (!idsByTransition.containsKey(transition)) {
                        idsByTransition.put(transition, new ArrayList<String>());
                    }
                    idsByTransition.get(transition).add(fence.requestId);
                }
            }
        }
        try {
            for (Map.Entry<Integer, List<String>> e : idsByTransition.entrySet()) {
                Intent fillIn = new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, e.getKey())
                        .putExtra(GeofencingEvent.EXTRA_IDS, e.getValue().toArray(new String[0]));
                pendingIntent.send(context, 0, fillIn);
            }
        } catch (PendingIntent.CanceledException e) {
            return Task.failed(e);
        }
        return Task.succeeded(null);
    }
}
