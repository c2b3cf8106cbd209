/*
 * Tests of syncing. Covered are the sync button, the repeating alarm and its service, the throttle
 * on back-to-back syncs, fetching only what changed, skipping photos already downloaded,
 * recovering after a failed sync when the connection returns, dropping a broken KML download, and
 * fetching an entry that failed to save. Server changes are made through cms, where putEntry marks
 * an entry as changed after every other one, so the next sync's since-query includes it. Each test
 * starts from syncedMainActivity, and tests that sync again first let an hour pass or reset the
 * throttle.
 */
package com.dravetro.travelguide;

import static cms.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dravetro.travelguide.sync.SyncAlarmReceiver;
import com.dravetro.travelguide.sync.SyncIntentService;

import cms.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class SyncTest extends GuideTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void syncButtonBringsTheServersChangeAndDownloadsTheFiles() throws Exception {
        MainActivity activity = syncedMainActivity();
        File photos = new File(app.getFilesDir(), "app_photoes");
        // The photos and the KML file land in separate folders under the app's files directory.
        await(() -> new File(photos, "museum_1.png").exists() && new File(photos, "subcategory_101.png").exists()
                && new File(app.getFilesDir(), "app_kml/museum_walk.kml").exists());

        // putEntry gives entry 2 a latest_update above every other entry, so the sync button's
        // request brings it.
        cms.putEntry(cms.entry(2).put("title", "New Clock Tower"));
        activity.findViewById(R.id.sync_btn).performClick();
        await(() -> "New Clock Tower".equals(activity.dataManager.findEntryById(2).getTitle()));
        // The sync button must become visible again once the sync ends.
        await(() -> activity.findViewById(R.id.sync_btn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theAlarmRepeatsWithTheSyncPeriodAndItsServiceSyncs() throws Exception {
        syncedMainActivity();
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(SyncAlarmReceiver.class);
        // The default sync period repeats every six hours, 6 * 3600 * 1000 ms.
        assertEquals(6 * 3600 * 1000L, alarm.getIntervalMs());
        cms.putEntry(cms.entry(2).put("title", "Alarm Tower"));
        // Letting an hour pass keeps the alarm's sync from being skipped by the throttle.
        anHourPasses();

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the started service without running it, so handleIntent runs its
        // work here.
        Robolectric.buildIntentService(SyncIntentService.class, started).handleIntent();
        await(() -> "Alarm Tower".equals(DataManager.get(app).findEntryById(2).getTitle()));
    }

    @Test
    public void aSecondSyncWithinTheThrottleIsSkipped() throws Exception {
        syncedMainActivity();
        AtomicBoolean skipped = new AtomicBoolean();
        // Right after the first sync, the fourth callback must run during the call itself, as the
        // immediate assertTrue with no await requires.
        DataManager.get(app).updateEntries(app, null, null, () -> skipped.set(true));
        assertTrue(skipped.get());
    }

    @Test
    public void aSyncAsksOnlyForWhatChangedSinceTheLatestUpdate() throws Exception {
        MainActivity activity = syncedMainActivity();
        Entry museum = activity.dataManager.findEntryById(1);
        museum.setTitle("Kept locally");
        // The local change is saved to the database, so only a sync that fetched entry 1 again
        // could overwrite it.
        DatabaseHandler.get(app).save(museum);
        cms.putEntry(cms.entry(2).put("title", "Changed Tower"));
        activity.findViewById(R.id.sync_btn).performClick();
        await(() -> "Changed Tower".equals(activity.dataManager.findEntryById(2).getTitle()));
        // Entry 1 is unchanged on the server, so a query for changes since the latest update skips
        // it and the local title stays.
        assertEquals("Kept locally", activity.dataManager.findEntryById(1).getTitle());
    }

    @Test
    public void aSecondSyncFetchesNoPhotoThatIsAlreadyThere() throws Exception {
        syncedMainActivity();
        DatabaseHandler db = DatabaseHandler.get(app);
        // Holds once museum_1.png appears fewer times in getPendingPhotos() than in
        // getPendingPhotos(false).
        Callable<Boolean> downloaded = () -> Collections.frequency(db.getPendingPhotos(), "museum_1.png")
                < Collections.frequency(db.getPendingPhotos(false), "museum_1.png");
        await(downloaded);
        cms.setDown(true);
        ((AtomicLong) getStatic(DataManager.class, "lastCall")).set(0);
        AtomicBoolean done = new AtomicBoolean();
        DataManager.get(app).updateEntries(app, () -> done.set(true));
        await(done::get);
        // After that failing sync, the photo must not be put back among the pending ones.
        assertTrue(downloaded.call());
    }

    @Test
    public void afterAFailedSyncTheAppKeepsItsDataAndARegainedConnectionSyncs() throws Exception {
        MainActivity activity = syncedMainActivity();
        cms.setDown(true);
        AtomicBoolean failed = new AtomicBoolean();
        anHourPasses();
        activity.dataManager.updateEntries(activity, null, () -> failed.set(true), null);
        await(failed::get);
        // After the failure, the home grid still holds all six root categories.
        assertEquals(6, ((android.widget.GridView) activity.findViewById(R.id.main_menu_grid)).getAdapter().getCount());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A broadcast with no active network is handled first, so the later one is a regained
        // connection rather than the first seen.
        shadowOf(Looper.getMainLooper()).idle();
        cms.setDown(false);
        cms.putEntry(cms.entry(2).put("title", "Online Tower"));

        Host.onWifi();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Joining wifi and broadcasting the change must start a sync on its own, with no button or
        // alarm.
        await(() -> "Online Tower".equals(DataManager.get(app).findEntryById(2).getTitle()));
    }

    @Test
    public void aKmlDownloadThatBreaksOffIsNotKept() throws Exception {
        // The KML answer breaks off before its last 64 bytes, and the log is opened before the
        // sync so the download's end can be found.
        cms.cut("museum_walk.kml");
        ListView log = Robolectric.buildActivity(DebugActivity.class).setup().get().getListView();
        syncedMainActivity();
        await(() -> downloadEnded(log, 0, "museum_walk.kml"));
        // The file that broke off must not be left in the files directory.
        assertFalse(new File(app.getFilesDir(), "app_kml/museum_walk.kml").exists());
    }

    @Test
    public void anEntryThatFailedToSaveComesWithTheNextSync() throws Exception {
        Object photos = cms.entry(2).get("photo_gallery");
        // Entry 2's gallery is replaced so that saving it fails on the first sync.
        cms.entry(2).put("photo_gallery", "tower_1.png");
        MainActivity activity = syncedMainActivity();
        assertNull(activity.dataManager.findEntryById(2));

        cms.entry(2).put("photo_gallery", photos);
        // put changes entry 2 in place without touching latest_update, so this sync must bring it
        // even though the server does not mark it as changed again.
        activity.findViewById(R.id.sync_btn).performClick();
        await(() -> activity.dataManager.findEntryById(2) != null);
    }
}
