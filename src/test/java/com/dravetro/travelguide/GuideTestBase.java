package com.dravetro.travelguide;

import static cms.Host.await;
import static org.robolectric.Shadows.shadowOf;

import cms.Host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import cms.CmsServer;

/**
 * Starts the CMS stand-in before the app's classes read guide.server, and gives every test a
 * fresh app: the app's process-wide singletons are cleared, as a new process would have them.
 * Images are decoded and drawn for real, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GuideTestBase {
    protected static CmsServer cms;

    @BeforeClass
    public static void startCms() throws Exception {
        cms = CmsServer.start();
    }

    private static final List<DataManager> dataManagers = new ArrayList<>();
    private static ExecutorService syncs;

    @Before
    public void freshProcess() throws Exception {
        // The per-test clean-up follows, in order. Resetting the server comes first, so nothing
        // the app fetches next sees the last test's data.
        cms.reset();
        // AsyncTasks run one at a time on this executor, so the test can wait for them and stop
        // them when it ends.
        syncs = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(syncs);
        // DataManagers forgotten during the test are kept here, so that endTheAppsThreads can stop
        // their download threads.
        dataManagers.clear();
        setStatic(DataManager.class, "dataManager", null);
        setStatic(DatabaseHandler.class, "instance", null);
        ((AtomicLong) getStatic(DataManager.class, "lastCall")).set(0);
        Entry.SORT_MODE = Entry.SortMode.ALPHABETIC;
        MainActivity.currentLocation = null;
        Host.onWifi();
    }

    /** The app's syncs and downloads end with the test, as they would with its process. */
    @After
    public void endTheAppsThreads() throws Exception {
        // The sync executor stops first, then every DataManager's downloads. Idling the main
        // looper last delivers whatever those threads posted.
        syncs.shutdown();
        syncs.awaitTermination(30, TimeUnit.SECONDS);
        forgetDataManager();
        for (DataManager dataManager : dataManagers) {
            Field field = DataManager.class.getDeclaredField("executor");
            field.setAccessible(true);
            ExecutorService downloads = (ExecutorService) field.get(dataManager);
            // The executor is null when the DataManager never started a download.
            if (downloads != null) {
                downloads.shutdown();
                downloads.awaitTermination(30, TimeUnit.SECONDS);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next DataManager.get reads the database afresh, as on a new start. */
    private static void forgetDataManager() throws Exception {
        DataManager dataManager = (DataManager) getStatic(DataManager.class, "dataManager");
        if (dataManager != null) {
            dataManagers.add(dataManager);
        }
        setStatic(DataManager.class, "dataManager", null);
    }

    /** MainActivity as the launcher opens it on a start after syncs from the CMS stand-in. */
    protected static MainActivity syncedMainActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first sync fetches the categories beside the entries; the second one knows them
        // before it downloads their art.
        for (int sync = 0; sync < 2; sync++) {
            // Without this the second pass would be throttled and never download the art.
            anHourPasses();
            DataManager.get(app).updateEntries(app, null);
            // Waits until the sync has finished and the ten categories the server provides are
            // stored.
            await(() -> DataManager.get(app).isInitialised() && !DataManager.get(app).isUpdateEntriesRunning()
                    && DatabaseHandler.get(app).findCategoryIds().size() == 10);
            forgetDataManager();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        GridView grid = activity.findViewById(R.id.main_menu_grid);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return activity;
    }

    /** A finger tap at the middle of the view, wherever the laid-out window shows it. */
    protected static void tap(Activity activity, View view) {
        // Idling first lets layout finish, so the location and size below are current.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A view at (100, 200) in the window, 80 by 40, is tapped at (140, 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, which reads as a click, not a
        // long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sync throttles measure real time: an hour passing clears them, as it would. */
    protected static void anHourPasses() throws Exception {
        ((AtomicLong) getStatic(DataManager.class, "lastCall")).set(0);
        RuntimeEnvironment.getApplication().getSharedPreferences(DataManager.class.getName(), 0).edit()
                .remove((String) getStatic(DataManager.class, "PREF_LASTUPDATE_LOCALTIME")).commit();
    }

    /** The next VIEW intent the activity started, past the notification permission request. */
    protected static Intent nextViewIntent(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Returns null when the activity started no VIEW intent.
        while (started != null && !Intent.ACTION_VIEW.equals(started.getAction())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    /** Whether the download log shows, past line from, the named file's download as ended. */
    protected static boolean downloadEnded(ListView log, int from, String name) {
        for (int i = from; i < log.getAdapter().getCount(); i++) {
            String line = log.getAdapter().getItem(i).toString();
            // The space after the name keeps a file from matching a longer name that starts with
            // it. Lines with "Remote URL" do not mark an end.
            if (line.startsWith("Downloading:" + name + " ") && !line.contains("Remote URL")) {
                return true;
            }
        }
        return false;
    }

    /** The alarm the app scheduled for the given receiver or service. */
    protected static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> target) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms are matched by the class of the component their intent targets. The first
            // match wins.
            if (target.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + target);
    }

    /** The map a map fragment of the activity hands back once it is ready. */
    protected static GoogleMap mapIn(Activity activity, int fragmentId) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapFragment) activity.getFragmentManager().findFragmentById(fragmentId)).getMapAsync(map::set);
        // The ready callback is posted to the main looper. Without this idle the map is still
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return map.get();
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
