/*
 * Runs one sync on the IntentService worker thread each time the alarm receiver starts it,
 * throttled by the static LAST_CALL timestamp. After DataManager.updateEntries, the second and
 * third callbacks reset the throttle and re-base the alarm on the latest update time. An exception
 * from the call does the same.
 */
package com.dravetro.travelguide.sync;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dravetro.travelguide.DataManager;

import java.util.concurrent.atomic.AtomicLong;

public class SyncIntentService extends IntentService {

    static final String TAG = "SyncService";
    static final int NOTIFICATION_ID = "play90Favourites".hashCode();

    /**
     * Static, so it is shared by every instance of the service in the process; 0 means no run is
     * recorded, so the next start always passes.
     */
    private static final AtomicLong LAST_CALL = new AtomicLong(0L);

    public static final String BROADCAST_ACTION = "gr.play90.broadcast.DATA_LOADED";

    public static final String BROADCAST_KEY_COUPON_DATE = "coupon_date";

    public SyncIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Skip the run if the previous one started less than half an interval ago
        synchronized (LAST_CALL) {
            final long thres = SyncAlarmReceiver.getInterval(getApplicationContext());
            // Example: with a 3,600,000 ms interval the threshold is 1,800,000 ms, so a start
            // 1,200,000 ms after the previous one returns early. The synchronized block makes the
            // check and the set one atomic step.
            if (System.currentTimeMillis() - LAST_CALL.get() < thres/2L) {
                return;
            }
            LAST_CALL.set(System.currentTimeMillis());
        }

        Log.i(TAG, "onHandleIntent BEGIN " + System.currentTimeMillis());

        try {

            DataManager.get(getApplicationContext()).updateEntries(getApplicationContext(), new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "onHandleIntent COMPLETED");
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // schedule may fire at once, and clearing the timestamp lets that start pass
                    // the throttle instead of being skipped.
                    LAST_CALL.set(0L);
                    // Cancelling and then scheduling re-bases the repeating alarm on the newest
                    // update time.
                    SyncAlarmReceiver.cancelAlarm(getApplicationContext());
                    SyncAlarmReceiver.schedule(getApplicationContext());
                }
            }, new Runnable() {
                @Override
                public void run() {
                    LAST_CALL.set(0L);
                    SyncAlarmReceiver.cancelAlarm(getApplicationContext());
                    SyncAlarmReceiver.schedule(getApplicationContext());
                }
            });

        }
        catch (Exception e){
            Log.e(TAG, "onHandleIntent ERROR", e);
            // Same reset and reschedule as the callbacks, so a failed call does not leave the
            // throttle blocking later runs.
            LAST_CALL.set(0L);
            SyncAlarmReceiver.cancelAlarm(getApplicationContext());
            SyncAlarmReceiver.schedule(getApplicationContext());
        }

        Log.i(TAG, "onHandleIntent END");
    }
}
