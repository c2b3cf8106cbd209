/*
 * Schedules a repeating, inexact wake-up alarm that broadcasts to this receiver, which then starts
 * SyncIntentService to run a sync. schedule sets the first trigger one interval after the last
 * update time held by DataManager, or now if there is none. The interval comes from preferences.
 * cancelAlarm rebuilds the same PendingIntent so that AlarmManager can match it and remove the
 * scheduled alarm.
 */
package com.dravetro.travelguide.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dravetro.travelguide.BuildConfig;
import com.dravetro.travelguide.DataManager;
import com.dravetro.travelguide.settings.PreferencesManager;

import java.util.Date;

public class SyncAlarmReceiver extends BroadcastReceiver {

    /**
     * PendingIntent identity depends on this request code, so schedule and cancelAlarm must use
     * the same value or cancellation stops matching.
     */
    public static final int REQUEST_CODE = 1002;

    public static final String ACTION = BuildConfig.APPLICATION_ID + ".sync";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(SyncAlarmReceiver.class.getSimpleName(), "onReceive " + new Date().toString());
        final Intent i = new Intent(context,SyncIntentService.class);
        // onReceive only hands off to the service; the sync work runs there.
        context.startService(i);
    }


    /**
     * Milliseconds, since both this class and SyncIntentService compare it with currentTimeMillis
     * values.
     */
    public static long getInterval(@NonNull final Context context){
        return PreferencesManager.getSyncInterval(context);
    }


    public static void schedule(@NonNull final Context context){

        final long interval = getInterval(context);

        Log.i(SyncAlarmReceiver.class.getSimpleName(), "schedule " + new Date().toString() + " interval => " + interval);

        long firstMillis = 0L;

        // If reading the last update fails, firstMillis stays 0 and the alarm is set to fire
        // immediately.
        try {
            DataManager.get(context);
            firstMillis = DataManager.get(context).getLatestUpdateLOCALTIME();
            Log.i(SyncAlarmReceiver.class.getSimpleName(), "schedule firstMillis => " + firstMillis);
        }
        catch (Exception e){
            Log.e(SyncAlarmReceiver.class.getSimpleName(), "schedule", e);
        }

        // Without a previous update, sync right away; otherwise one interval after it
        if (firstMillis == 0L) {
            firstMillis = System.currentTimeMillis();
        }
        else {
            // Example: a last update at 1,000,000 ms and an interval of 3,600,000 ms give a first
            // trigger at 4,600,000 ms.
            firstMillis += interval;
        }

        final Intent intent = new Intent(context, SyncAlarmReceiver.class);
        intent.setAction(ACTION);
        // AlarmManager replaces any alarm already set for an equal PendingIntent, so repeated
        // calls to schedule do not stack alarms.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; being inexact, the system may
        // shift or batch each delivery.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis, interval, pendingIntent);
    }



    public static void cancelAlarm(@NonNull final Context context) {

        Log.i(SyncAlarmReceiver.class.getSimpleName(), "cancel " + new Date().toString());

        final Intent intent = new Intent(context, SyncAlarmReceiver.class);
        intent.setAction(ACTION);
        // The component, action and request code must match those used in schedule, or cancel
        // finds nothing to remove.
        final PendingIntent sender = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

}
