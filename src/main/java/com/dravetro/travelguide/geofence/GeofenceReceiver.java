/*
 * Turns Play services geofence events into notifications, either on the IntentService worker
 * thread or, through the nested Receiver, directly inside a broadcast. Both paths share
 * handleIntent, which reads the event from the intent. For enter, dwell and exit transitions it
 * looks up each triggering geofence by request id in the GeofenceStore singleton and shows one
 * notification per fence.
 */
package com.dravetro.travelguide.geofence;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceReceiver extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    static final String TAG = "GeofenceReceiver";

    public GeofenceReceiver() {
        super("GeofenceReceiver");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        handleIntent(this, intent);
    }


    private static void handleIntent(@NonNull Context context, Intent intent) {

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // An error event is only logged, and no notification is shown.
        if (event.hasError()) {

            Log.d(TAG, "Error GeofenceReceiver.onHandleIntent");

        } else {

            Log.d(TAG, "GeofenceReceiver : Transition -> " + event.getGeofenceTransition());

            int transition = event.getGeofenceTransition();

            switch (transition) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                case Geofence.GEOFENCE_TRANSITION_EXIT:

                    for (Geofence geofence : event.getTriggeringGeofences()) {

                        // A request id that is not a key in the store gives a null model, which is
                        // passed on unchanged.
                        GeofenceModel thisModel = GeofenceStore.getInstance().getGeofences().get(geofence.getRequestId());

                        new GeofenceNotification(context).displayNotification(thisModel, transition);
                    }
                    break;
                default: break;
            }
        }
    }


    public static class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(Receiver.class.getName(), "onReceive");
            // The work runs inside onReceive rather than on the service's worker thread.
            GeofenceReceiver.handleIntent(context, intent);
        }
    }
}
