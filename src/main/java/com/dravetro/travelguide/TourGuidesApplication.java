/*
 * Application class that keeps a static handle to itself and sets up app-wide services:
 * preferences, Firebase, Crashlytics via Fabric, and OneSignal push. The OneSignal handler turns a
 * tapped notification that carries an entryId into a deep-link VIEW intent. The constructor
 * registers the instance first. onCreate then runs init, opens the database handler and schedules
 * a repeating alarm that starts GeolocationService. init is static, so SplashActivity can call it
 * when no instance is registered. getContext falls back to the context from the last init call.
 */
package com.dravetro.travelguide;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dravetro.travelguide.geofence.GeolocationService;
import com.dravetro.travelguide.settings.PreferencesManager;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import java.util.Timer;

import org.json.JSONObject;

public class TourGuidesApplication extends Application
{
    private static final String TAG_NAME = "App";
    /**
     * Set by the constructor and onCreate, and cleared in onTerminate; hasInit and getContext read
     * it.
     */
    private static TourGuidesApplication app;
    private static Context appCtx;

    private DatabaseHandler databaseHandler;
    private DataManager datamanager;
    private Timer updateTimer;

    /**
     * Chooses the geofencing alarm interval: 2 minutes when true, 5 minutes otherwise.
     */
    public static final boolean isAlarmModeUsed = true;

    /**
     * True as soon as the constructor has run, because the constructor assigns app.
     */
    public static boolean hasInit() { return app != null; }

    /**
     * onCreate calls this unconditionally, so each call overwrites appCtx and repeats the SDK
     * setup.
     */
    public static void init(@NonNull Context ctx) {
        appCtx = ctx;

        PreferencesManager.init(appCtx);

        FirebaseApp.initializeApp(appCtx);

        Fabric.with(appCtx, new Crashlytics());

        OneSignal.startInit(appCtx)
                .setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler()
                {
                    // This fires when a notification is opened by tapping on it.
                    @Override
                    public void notificationOpened(OSNotificationOpenResult result) {
                        // Notifications without additionalData are ignored.
                        if(result != null && result.notification != null &&
                                result.notification.payload != null &&
                                result.notification.payload.additionalData != null){
                            JSONObject data = result.notification.payload.additionalData;
                            String message = result.notification.payload.body;
                            int entryId = Integer.parseInt(data.optString("entryId", "-1"));
                            if(entryId != -1){
                                String uri = appCtx.getString(R.string.deep_linking_app_scheme) + "://show/?entryId=" + entryId
                                        + "&message=" + Uri.encode(message)
                                        + "&title=" + Uri.encode(data.optString("title", appCtx.getResources().getString(R.string.app_name)));
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                // NEW_TASK is needed because the activity is started from a
                                // non-Activity context.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appCtx.startActivity(intent);
                            }
                        }
                    }
                })
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        // The ids are only logged.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                Log.i("TGApp#idsAvailable", userId + " " + registrationId);
            }
        });

        OneSignal.enableSound(false);
        OneSignal.setSubscription(true);
    }

    /**
     * Prefers the application instance, then the context from init, and otherwise returns null.
     */
    public static Context getContext(){ return app == null ? appCtx : app; }

    private static TourGuidesApplication get(){ return app; }

    /**
     * Cancelling with an identical PendingIntent first means repeated calls replace the alarm
     * rather than adding another.
     */
    public static void startGeofancing() {
        Context context = TourGuidesApplication.getContext();
        if(context != null){
            PendingIntent pIntent = PendingIntent.getService(context, 0,
                    new Intent(context, GeolocationService.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pIntent);
            // The first run is due at once, RTC_WAKEUP wakes the device, and the interval is
            // 2*60*1000 = 120000 ms.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    isAlarmModeUsed ? 2*60*1000 : 5*60*1000, pIntent);
        }
    }

    public TourGuidesApplication() {
        app = this;
        // The timer runs on a named daemon thread.
        updateTimer = new Timer("Entries update timer", true);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        app = this;

        init(this);

        // Kept so onTerminate can close it.
        databaseHandler = DatabaseHandler.get(this);

        startGeofancing();
    }


    @Override
    public void onTerminate()
    {
        super.onTerminate();
        // After this, getContext falls back to appCtx.
        app = null;

        if(databaseHandler != null) databaseHandler.close();
    }

}
