/*
 * Builds the text for a geofence transition alert and posts it through NotificationManager,
 * creating the app's notification channel first on Android 8.0 and later.
 */
package com.dravetro.travelguide.geofence;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dravetro.travelguide.BuildConfig;
import com.dravetro.travelguide.R;
import com.google.android.gms.location.Geofence;

/**
 * Posts one notification naming the fence and the transition; a null model (an id not in the
 * store) gives a notification without a name.
 */
public class GeofenceNotification {

    private final Context context;

    public GeofenceNotification(Context context) {
        this.context = context;
    }

    public void displayNotification(GeofenceModel model, int transition) {
        // Any transition other than enter or exit, such as dwell, reads "Staying in".
        String what = transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "Entered"
                : transition == Geofence.GEOFENCE_TRANSITION_EXIT ? "Exited" : "Staying in";
        // For a model with id "museum", an enter transition gives "Entered museum".
        String text = model == null ? what : what + " " + model.getId();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The lookup makes creation happen once, and the builder
        // below posts to this same channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(BuildConfig.APPLICATION_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(BuildConfig.APPLICATION_ID,
                    context.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        Notification notification = new NotificationCompat.Builder(context, BuildConfig.APPLICATION_ID)
                .setSmallIcon(R.drawable.ic_stat_ic_notification_bar)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .build();
        // A fixed id means each new alert replaces the one still showing instead of stacking
        // beside it.
        manager.notify(GeofenceReceiver.NOTIFICATION_ID, notification);
    }
}
