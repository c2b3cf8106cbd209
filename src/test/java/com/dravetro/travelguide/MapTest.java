/*
 * Tests the main map screen. openMap reaches it from a synced start through the map button and
 * waits for markers, since they are added asynchronously. shown() gathers marker titles into a
 * TreeSet, so comparisons do not depend on marker order. The tests cover the full marker set and
 * opening an entry from an info window. They also cover a root filter narrowed by a subcategory,
 * the All button toggling every filter, and the back key returning home.
 */
package com.dravetro.travelguide;

import static cms.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

public class MapTest extends GuideTestBase {

    /**
     * TreeSet sorts by String order, so toString is stable and the Greek title sorts last: its
     * code points come after every Latin letter.
     */
    private static Set<String> shown(MainActivity activity) {
        Set<String> titles = new TreeSet<>();
        for (Marker marker : mapIn(activity, R.id.map_main).getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private static MainActivity openMap() throws Exception {
        MainActivity activity = syncedMainActivity();
        activity.findViewById(R.id.btn_goto_map).performClick();
        // "Town Museum" appearing shows the markers have been placed.
        await(() -> shown(activity).contains("Town Museum"));
        return activity;
    }

    @Test
    public void theMapShowsTheVisibleEntriesAndUsefulInformationAndATappedMarkersInfoWindowOpensTheEntry() throws Exception {
        MainActivity activity = openMap();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map).getVisibility());
        assertEquals("[Archaeology Hall, Bay Boat Tour, Bell Museum, Corner Cafe, Emergency, Grill House, Half price Tuesday, "
                + "Harbour Hotel, Harbour Office, Old Clock Tower, Police, Seaside Taverna, Summer Festival, Taxi, Tourist Police, Town Hall, "
                + "Town Museum, \u03a0\u03b1\u03bb\u03b9\u03ac \u0391\u03b3\u03bf\u03c1\u03ac]", shown(activity).toString());
        GoogleMap map = mapIn(activity, R.id.map_main);
        Marker museum = null;
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals("Town Museum")) {
                museum = marker;
            }
            // Every marker must have a decoded icon bitmap of non-zero width; the base class
            // decodes images for real.
            assertTrue(marker.getIcon().bitmap.getWidth() > 0);
        }
        // Clicking the marker opens its info window, and clicking that window must open the entry
        // screen.
        map.clickMarker(museum);
        assertTrue(museum.isInfoWindowShown());
        map.clickInfoWindow(museum);
        assertEquals("Town Museum", ((TextView) activity.findViewById(R.id.entry_title)).getText().toString());

        // Hiding the map makes it INVISIBLE and brings back the home view.
        activity.findViewById(R.id.btn_hide_map).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.map).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home).getVisibility());
    }

    @Test
    public void aRootFilterShowsItsEntriesItsSubcategoriesNarrowThemAndASecondTapClearsIt() throws Exception {
        MainActivity activity = openMap();
        View sights = activity.findViewById(R.id.btn_filter_sights);
        sights.performClick();
        assertTrue(sights.isSelected());
        // Waits for an entry outside the sights filter to drop off the map.
        await(() -> !shown(activity).contains("Harbour Hotel"));
        assertTrue(shown(activity).containsAll(java.util.Arrays.asList("Town Museum", "Old Clock Tower", "Emergency")));
        View panel = activity.findViewById(R.id.map_filter_subcategories_wrapper);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Idling a second lets the subcategory panel finish appearing, so its width and position
        // are final before the bounds check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(panel.getWidth() > 0 && panel.getX() + panel.getWidth() <= activity.getWindow().getDecorView().getWidth());

        ListView subcategories = activity.findViewById(R.id.map_filter_subcategories);
        assertEquals(2, subcategories.getAdapter().getCount());
        // Adapter order is not fixed, so this picks the position of the subcategory with id 101,
        // whichever of the two it is.
        int museums = ((DataManager.Subcategory) subcategories.getAdapter().getItem(0)).getId() == 101 ? 0 : 1;
        // performItemClick needs a view, so one is built through the adapter for that position.
        subcategories.performItemClick(subcategories.getAdapter().getView(museums, null, subcategories), museums, 0);
        await(() -> !shown(activity).contains("Old Clock Tower"));
        assertTrue(shown(activity).contains("Bell Museum"));

        // A second tap on the selected root filter deselects it and brings the other entries back.
        sights.performClick();
        assertFalse(sights.isSelected());
        await(() -> shown(activity).contains("Harbour Hotel"));
    }

    @Test
    public void allSelectsEveryFilterAndThenNone() throws Exception {
        MainActivity activity = openMap();
        View all = activity.findViewById(R.id.btn_filter_all);
        all.performClick();
        // map_filter_res_ids lists the filter buttons; All must select each one, and a second tap
        // must clear each one.
        for (int id : MainActivity.map_filter_res_ids) {
            assertTrue(activity.findViewById(id).isSelected());
        }
        await(() -> shown(activity).contains("Harbour Hotel") && shown(activity).contains("Town Museum"));
        all.performClick();
        for (int id : MainActivity.map_filter_res_ids) {
            assertFalse(activity.findViewById(id).isSelected());
        }
    }

    @Test
    public void backFromTheMapReturnsHome() throws Exception {
        MainActivity activity = openMap();
        // Back is sent straight to onKeyDown; it must close the map and leave the activity
        // running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.map).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
