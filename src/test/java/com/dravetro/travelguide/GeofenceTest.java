/*
 * Drives the geofencing path end to end: a simulated GPS fix, the repeating alarm the app
 * schedules, GeolocationService, GeofenceReceiver, and the notification it posts.
 * fireGeofencingAlarm needs the location set first, because the service it runs reads it. It then
 * fires the alarm's PendingIntent, runs the service that starts, and returns the next service
 * intent, which is the transition for the receiver. The second test sends the receiver a broadcast
 * directly and checks both the unnamed-fence text and that an intent without transition extras
 * posts nothing more.
 */
package com.dravetro.travelguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dravetro.travelguide.geofence.GeofenceReceiver;
import com.dravetro.travelguide.geofence.GeolocationService;
import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

public class GeofenceTest extends GuideTestBase {

    /**
     * The current test's application, the context for system services and started-service records.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every notification the app has posted so far, in posting order.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void deviceAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix is stamped with the current wall-clock time, as a fresh GPS reading would be.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** Fires the geofencing alarm the application set and runs the service it starts. */
    private Intent fireGeofencingAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(GeolocationService.class);
        // The repeat interval must be 2 * 60 * 1000 = 120000 ms, two minutes.
        assertEquals(2 * 60 * 1000L, alarm.getIntervalMs());
        // Sending the PendingIntent only records a started service under Robolectric, so the
        // service has to be built and run by hand.
        alarm.operation.send();
        Intent started = shadowOf(app).getNextStartedService();
        // handleIntent runs the service's work synchronously on this thread.
        Robolectric.buildIntentService(GeolocationService.class, started).handleIntent();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void insideAStoredFenceTheAlarmLeadsToANotificationNamingIt() throws Exception {
        // Places the device inside a fence held by the app's stored data.
        deviceAt(37.9671, 23.6425);
        Intent transition = fireGeofencingAlarm();
        // The service's follow-up intent must target GeofenceReceiver, whose run posts the
        // notification.
        assertEquals(GeofenceReceiver.class.getName(), transition.getComponent().getClassName());
        Robolectric.buildIntentService(GeofenceReceiver.class, transition).handleIntent();
        Notification notification = notifications().get(0);
        assertEquals("Entered Frixou", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void theReceiverNamesNoFenceForAnUnknownIdAndIgnoresAnErrorIntent() {
        // Uses the Play Services extra keys for an exit transition with an id that matches no
        // stored fence.
        Intent unknown = new Intent(app, GeofenceReceiver.Receiver.class)
                .putExtra("com.google.android.gms.location.EXTRA_TRANSITION", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.gms.location.EXTRA_IDS", new String[]{"nowhere"});
        app.sendBroadcast(unknown);
        // Idling the main looper delivers the broadcast before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown id yields the bare "Exited" text with no fence name.
        assertEquals("Exited", shadowOf(notifications().get(0)).getContentText().toString());

        // An intent carrying none of those extras must leave the count at the one notification
        // already posted.
        Robolectric.buildIntentService(GeofenceReceiver.class, new Intent(app, GeofenceReceiver.class)).handleIntent();
        assertEquals(1, notifications().size());
        // A non-empty channel id shows the notification was posted to a channel.
        assertTrue(notifications().get(0).getChannelId().length() > 0);
    }
}
