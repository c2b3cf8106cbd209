/*
 * Tests of the settings screen and the download log. They cover sync period and developer mode
 * taking effect in MainActivity, the latest-update preference syncing on a tap with an icon that
 * follows the result, and pending photos downloaded by hand. They also cover the test
 * notification, the stored entries dialog, and the log filling during a sync. Preferences are
 * tapped by calling their click listeners directly, and icons are compared by the drawable
 * resource id Robolectric records for them.
 */
package com.dravetro.travelguide;

import static cms.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravetro.travelguide.settings.SettingsActivity;
import com.dravetro.travelguide.sync.SyncAlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;

public class SettingsDebugTest extends GuideTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private static SettingsActivity settings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling for one second lets work posted at startup run before a test reads the
        // preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static void tap(Preference preference) {
        // Calls the listener directly, bypassing the preference's view; a preference without a
        // click listener throws a NullPointerException here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static int iconOf(Preference preference) {
        return shadowOf(preference.getIcon()).getCreatedFromResId();
    }

    @Test
    public void theSyncPeriodAndDeveloperModeTakeEffect() throws Exception {
        syncedMainActivity();
        SettingsActivity activity = settings();
        ((ListPreference) activity.findPreference("sync_period")).setValue("1");
        ((CheckBoxPreference) activity.findPreference("is_dev_mode")).setChecked(true);

        // A new MainActivity must pick up both values set above.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A sync_period of "1" must give an hour, 3600 * 1000 ms, against the six-hour default
        // checked in SyncTest.
        assertEquals(3600 * 1000L, alarmFor(SyncAlarmReceiver.class).getIntervalMs());
        main.showEntry(main.dataManager.findEntryById(3));
        // With developer mode on, the entry title is shown with its id in brackets in front.
        assertEquals("[3] Harbour Hotel", ((TextView) main.findViewById(R.id.entry_title)).getText().toString());
    }

    @Test
    public void latestUpdateSyncsOnATapAndItsIconShowsHowItWent() throws Exception {
        syncedMainActivity();
        SettingsActivity activity = settings();
        Preference latest = activity.findPreference("latestUpdate");
        assertTrue(latest.getSummary().length() > 0);
        // Letting an hour pass keeps the tap from being skipped by the throttle that SyncTest's
        // aSecondSyncWithinTheThrottleIsSkipped checks.
        anHourPasses();
        tap(latest);
        // The syncing icon must be set during the tap itself, before any waiting; ic_clock then
        // marks success.
        assertEquals(R.drawable.anim_sync, iconOf(latest));
        await(() -> iconOf(latest) == R.drawable.ic_clock);

        cms.setDown(true);
        anHourPasses();
        tap(latest);
        // With the server set down, the same tap must end on the failure icon.
        await(() -> iconOf(latest) == R.drawable.ic_sync_failure);
    }

    @Test
    public void pendingPhotosCanBeDownloadedByHandAndTheCountFalls() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is reported as disconnected, so the photos stay pending after the sync and can be
        // downloaded by hand.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        syncedMainActivity();
        SettingsActivity activity = settings();
        Preference pending = activity.findPreference("remaingPhotos");
        String before = pending.getSummary().toString();
        String[] counts = before.split(" out of ");
        // A summary such as "5 out of 5" splits into two equal counts, meaning nothing has been
        // downloaded yet.
        assertEquals(counts[0], counts[1]);

        tap(pending);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        list.getListView().performItemClick(null, 0, 0);
        // Downloading the dialog's first photo must lower the first count by one, e.g. "5 out of
        // 5" to "4 out of 5".
        await(() -> pending.getSummary().toString().startsWith((Integer.parseInt(counts[0]) - 1) + " out of "));

        // A download that ends after the screen was left shows no more dialogs.
        ListView log = Robolectric.buildActivity(DebugActivity.class).setup().get().getListView();
        // Log lines from this index on are the only ones downloadEnded looks at, so earlier
        // downloads are not mistaken for this one.
        int from = log.getAdapter().getCount();
        list = ShadowAlertDialog.getLatestAlertDialog();
        // The photo's name is kept so its download can be found in the log.
        String photo = list.getListView().getAdapter().getItem(0).toString();
        list.getListView().performItemClick(null, 0, 0);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The screen is finished while the download is still running, and the dialog count is
        // taken before that.
        activity.finish();
        await(() -> downloadEnded(log, from, photo));
        shadowOf(Looper.getMainLooper()).idle();
        // After the download ends and the looper idles, no dialog may have been added.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void testNotificationAndTheStoredEntries() throws Exception {
        syncedMainActivity();
        SettingsActivity activity = settings();
        tap(activity.findPreference("notificationSimple"));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first posted notification's title is checked.
        assertEquals("Simple Title", shadowOf(posted.get(0)).getContentTitle().toString());

        Preference entries = activity.findPreference("entries");
        // The summary must give the stored entry count, and the dialog below must list the same
        // 13.
        assertEquals("Count: 13", entries.getSummary().toString());
        tap(entries);
        // The cast expects the support library's AlertDialog; any other dialog class throws here.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(13, dialog.getListView().getAdapter().getCount());
        View row = dialog.getListView().getAdapter().getView(0, null, dialog.getListView());
        // The dialog's rows are drawn with the same RowEntry view as the lists.
        assertTrue(row instanceof RowEntry);
    }

    @Test
    public void theDownloadLogStaysOpenThroughASyncAndGrows() throws Exception {
        // The log is opened before the sync, so it must stay open and take in lines as the sync
        // writes them.
        DebugActivity log = Robolectric.buildActivity(DebugActivity.class).setup().get();
        ListView list = log.getListView();
        int before = list.getAdapter().getCount();
        MainActivity main = syncedMainActivity();
        // After a normal sync the debug button stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.debug_btn).getVisibility());
        await(() -> {
            // Only lines added since the log opened are scanned; the lambda returns false until
            // the finished line for museum_1.png appears, so await keeps polling.
            for (int i = before; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i).toString().startsWith("Downloading:museum_1.png downlaoded in")) {
                    return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString().startsWith("Downloading:museum_1");
                }
            }
            return false;
        });
    }
}
