package com.dravetro.travelguide;

import static cms.Host.await;

import cms.Host;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

import cms.CmsServer;

/**
 * Starts the CMS stand-in before the app's classes read guide.server, and gives every test a
 * fresh app: the app's process-wide singletons are cleared, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GuideTestBase {
    protected static CmsServer cms;

    @BeforeClass
    public static void startCms() throws Exception {
        cms = CmsServer.start();
    }

    @Before
    public void freshProcess() throws Exception {
        cms.reset();
        setStatic(DataManager.class, "dataManager", null);
        setStatic(DatabaseHandler.class, "instance", null);
        ((AtomicLong) getStatic(DataManager.class, "lastCall")).set(0);
        Entry.SORT_MODE = Entry.SortMode.ALPHABETIC;
        MainActivity.currentLocation = null;
        Host.onWifi();
    }

    /** MainActivity opened as the launcher does after the first sync from the CMS stand-in. */
    protected static MainActivity syncedMainActivity() throws Exception {
        DataManager.get(RuntimeEnvironment.getApplication()).updateEntries(RuntimeEnvironment.getApplication(), null);
        await(() -> DataManager.get(RuntimeEnvironment.getApplication()).isInitialised()
                && !DataManager.get(RuntimeEnvironment.getApplication()).isUpdateEntriesRunning());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        GridView grid = activity.findViewById(R.id.main_menu_grid);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return activity;
    }

    /** The sync throttles measure real time: an hour passing clears them, as it would. */
    protected static void anHourPasses() throws Exception {
        ((AtomicLong) getStatic(DataManager.class, "lastCall")).set(0);
        RuntimeEnvironment.getApplication().getSharedPreferences(DataManager.class.getName(), 0).edit().clear().commit();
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
