/*
 * Robolectric tests of browsing in MainActivity: the home grid of root categories, the subcategory
 * panel and its banner, nested subcategory lists, and the entries list with its ordering and
 * distance sort. They also cover restoring after recreation and the back key closing one panel at
 * a time. The static helpers reach views by resource id, build adapter rows with getView and click
 * them; EntryTest and DeepLinkPushTest call tile, listedTitles and openEntriesOf too. The ids,
 * titles and counts asserted are fixed test data, so changing that data means changing these
 * expectations.
 */
package com.dravetro.travelguide;

import static cms.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravetro.travelguide.models.RootCategory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BrowseTest extends GuideTestBase {

    /** The home tile of a root category, as the grid lays it out. */
    static View tile(MainActivity activity, int rootCategoryId) {
        GridView grid = activity.findViewById(R.id.main_menu_grid);
        // getView with a null convertView makes the adapter build a fresh view. So a tile is found
        // even for a position the grid has not laid out, and the view returned is not the grid's
        // own child.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Every adapter item must be a RootCategory, or this cast fails.
            if (((RootCategory) grid.getAdapter().getItem(i)).getId() == rootCategoryId) {
                return grid.getAdapter().getView(i, null, grid);
            }
        }
        // An id with no tile fails the test with that id, rather than returning null.
        throw new AssertionError("no tile for " + rootCategoryId);
    }

    /** Taps the subcategory tile with the given title in the subcategory panel. */
    static void tapSubcategory(MainActivity activity, String title) {
        LinearLayout tiles = activity.findViewById(R.id.subcategories_container);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Titles match regardless of case, so "Cafes" finds a tile whose title reads "CAFES".
            // Only the first match is clicked.
            if (title.equalsIgnoreCase(((TextView) tiles.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                tiles.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no subcategory " + title);
    }

    /** The titles the entries list shows, in order, and whether a banner row leads. */
    static List<String> listedTitles(MainActivity activity) {
        ListView list = activity.findViewById(R.id.entries_list_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Any row that is not a RowEntry counts as the banner. That is why expected lists read
            // like "[[banner], Town Museum, ...]" once List.toString formats them.
            titles.add(row instanceof RowEntry ? ((TextView) row.findViewById(R.id.title)).getText().toString() : "[banner]");
        }
        return titles;
    }

    /** The photo of the entries list's row that shows the given title. */
    static ImageView listedPhoto(ListView list, String title) {
        // Unlike listedTitles, this searches only the rows the ListView has already laid out, so
        // the list must have been measured and laid out first.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof RowEntry && ((RowEntry) row).getEntry().getTitle().equals(title)) {
                return row.findViewById(R.id.photo);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Draws the view as its window would and counts the colours it drew. */
    static int coloursDrawn(View view) {
        // createBitmap rejects a zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Set<Integer> colours = new HashSet<>();
        // Each distinct ARGB value counts once, so a view drawn in one flat colour gives 1.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                colours.add(bitmap.getPixel(x, y));
            }
        }
        return colours.size();
    }

    /**
     * Use this only for roots whose tile opens the subcategory panel. A root like -2, which goes
     * straight to its entries, needs tile alone.
     */
    static void openEntriesOf(MainActivity activity, int rootCategoryId, String subcategory) {
        tile(activity, rootCategoryId).performClick();
        tapSubcategory(activity, subcategory);
    }

    @Test
    public void homeShowsATileWithItsIconPerRootCategoryWithEntriesAndHidesEmptyFilters() throws Exception {
        MainActivity activity = syncedMainActivity();
        ImageView sights = (ImageView) tile(activity, -1);
        assertNotNull(sights.getDrawable());
        // Six tiles is the number of root categories the test data gives entries.
        assertEquals(6, ((GridView) activity.findViewById(R.id.main_menu_grid)).getAdapter().getCount());
        // Filter visibility is read only after the main looper's queued tasks have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_filter_sights).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_filter_beach).getVisibility());

        // Tapping the tile built by tile opens the subcategory panel for root -1.
        sights.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subcategories).getVisibility());
    }

    @Test
    public void categoryShowsItsBannerAndSubcategoryTilesAndTheBannerOpensItsEntry() throws Exception {
        MainActivity activity = syncedMainActivity();
        // Waits until the data manager holds a banner for these ids that is not the fallback, so
        // the panel is built with it.
        await(() -> activity.dataManager.getBanner(activity, -1, -1, -1) != null
                && !activity.dataManager.getBanner(activity, -1, -1, -1).isFallback());
        tile(activity, -1).performClick();
        LinearLayout tiles = activity.findViewById(R.id.subcategories_container);
        assertEquals(2, tiles.getChildCount());
        assertNotNull(((ImageView) tiles.getChildAt(0).findViewById(R.id.image)).getDrawable());
        ImageView banner = activity.findViewById(R.id.subcategories_banner_image);
        // The banner is clickable, and tapping it opens the entry panel on Town Museum.
        assertTrue(banner.isClickable());

        banner.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entry).getVisibility());
        assertEquals("Town Museum", ((TextView) activity.findViewById(R.id.entry_title)).getText().toString());
    }

    @Test
    public void aRootWithOneSubcategoryOpensItsEntriesAtOnce() throws Exception {
        MainActivity activity = syncedMainActivity();
        // Root -2 has one subcategory, so its tile skips the subcategory panel, and the list it
        // opens has no banner row.
        tile(activity, -2).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entries_list).getVisibility());
        assertEquals("[Harbour Hotel]", listedTitles(activity).toString());
    }

    @Test
    public void nestedSubcategoriesOpenTheirListAndThenTheirEntries() throws Exception {
        MainActivity activity = syncedMainActivity();
        openEntriesOf(activity, -3, "Restaurants");
        ListView nested = activity.findViewById(R.id.nested_subcategories_list);
        assertEquals(View.VISIBLE, nested.getVisibility());
        // The Restaurants list holds three nested subcategories, and position 1 is SEAFOOD.
        assertEquals(3, nested.getAdapter().getCount());
        assertEquals("SEAFOOD", nested.getAdapter().getItem(1).toString());

        // A null view is passed, so the click works from the position alone. It lists that
        // subcategory's only entry, Grill House.
        nested.performItemClick(null, 2, 2);
        assertEquals("[Grill House]", listedTitles(activity).toString());
    }

    @Test
    public void entriesAreListedByPriorityThenTitleAfterTheBannerAndATapOpensOne() throws Exception {
        MainActivity activity = syncedMainActivity();
        // The banner for these ids must be loaded before the list opens, so that the list's first
        // row is the banner.
        await(() -> activity.dataManager.getBanner(activity, -1, 101, -1) != null
                && !activity.dataManager.getBanner(activity, -1, 101, -1).isFallback());
        openEntriesOf(activity, -1, "Museums");
        // Town Museum leads despite the alphabet because priority is compared first; the other two
        // follow by title.
        assertEquals("[[banner], Town Museum, Archaeology Hall, Bell Museum]", listedTitles(activity).toString());
        ListView list = activity.findViewById(R.id.entries_list_list);
        // Position 1 is the first entry because position 0 is the banner row.
        RowEntry museum = (RowEntry) list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, museum.findViewById(R.id.rating).getVisibility());
        assertTrue(((TextView) museum.findViewById(R.id.rating_score)).getText().toString().startsWith("4"));
        assertNotNull(((ImageView) museum.findViewById(R.id.photo)).getDrawable());
        // A row without a photo draws its category picture beside a row whose photo loads.
        shadowOf(Looper.getMainLooper()).idle();
        // Both photos come from laid-out rows, which the idle above let the list produce.
        ImageView loading = listedPhoto(list, "Town Museum");
        ImageView withoutPhoto = listedPhoto(list, "Bell Museum");
        // These calls discard their counts. They only make the list draw while the photo loads,
        // once it has loaded and a second later, so a drawing failure at any stage fails the test.
        coloursDrawn(list);
        // Waits until the loaded photo's drawable is wider than the drawable of the row without a
        // photo.
        await(() -> loading.getDrawable().getIntrinsicWidth() > withoutPhoto.getDrawable().getIntrinsicWidth());
        coloursDrawn(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        coloursDrawn(list);
        // More than one colour shows that the row without a photo drew a picture, not a flat
        // background.
        assertTrue(coloursDrawn(withoutPhoto) > 1);

        // The view passed is position 1's row, but position 2 is given, and Archaeology Hall, the
        // entry at position 2, opens. So the position decides, not the view.
        list.performItemClick(museum, 2, 2);
        assertEquals("Archaeology Hall", ((TextView) activity.findViewById(R.id.entry_title)).getText().toString());
    }

    @Test
    public void sortingByDistanceUsesTheDevicesLocationAndBackToAToZ() throws Exception {
        // Only its setup is needed here. A second activity is built through a controller so that
        // it can be paused and resumed below.
        syncedMainActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The permission is granted before the location is simulated and before the list is
        // opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.0899);
        here.setLongitude(23.8299);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(here);
        openEntriesOf(activity, -1, "Museums");

        activity.findViewById(R.id.sort_distance).performClick();
        // Either form is accepted because this activity never waited for the banner. From the
        // simulated point, the distance order is Town Museum, Bell Museum, Archaeology Hall.
        await(() -> listedTitles(activity).toString().equals("[[banner], Town Museum, Bell Museum, Archaeology Hall]")
                || listedTitles(activity).toString().equals("[Town Museum, Bell Museum, Archaeology Hall]"));
        assertTrue(activity.findViewById(R.id.sort_distance).isSelected());

        activity.findViewById(R.id.sort_abc).performClick();
        // Only the ending is checked, for the same banner reason; A to Z restores the
        // priority-then-title order.
        assertTrue(listedTitles(activity).toString().endsWith("Town Museum, Archaeology Hall, Bell Museum]"));
        assertFalse(activity.findViewById(R.id.sort_distance).isSelected());

        // The location updates stop while the screen is paused and come back when it resumes.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.pause();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aRecreatedScreenShowsTheCategoryItShowed() throws Exception {
        syncedMainActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tile(controller.get(), -3).performClick();

        // recreate destroys and rebuilds the activity, so controller.get() must be read again
        // afterwards.
        controller.recreate();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subcategories).getVisibility());
        tapSubcategory(activity, "Cafes");
        // The entries header shows the subcategory name in upper case.
        assertEquals("CAFES", ((TextView) activity.findViewById(R.id.entries_list_category_name)).getText().toString());
    }

    @Test
    public void withoutALocationDistanceSortingFallsBackToAToZ() throws Exception {
        MainActivity activity = syncedMainActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With every provider disabled, no location can arrive.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        openEntriesOf(activity, -1, "Museums");

        activity.findViewById(R.id.sort_distance).performClick();
        // Idling lets the queued fallback run before the buttons and the sort mode are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.sort_abc).isSelected());
        // Entry.SORT_MODE is a static field, so the chosen mode outlives this activity.
        assertEquals(Entry.SortMode.ALPHABETIC, Entry.SORT_MODE);
    }

    @Test
    public void backClosesTheTopPanelFirst() throws Exception {
        MainActivity activity = syncedMainActivity();
        openEntriesOf(activity, -1, "Museums");
        ListView list = activity.findViewById(R.id.entries_list_list);
        // The last position opens the last listed entry, and its info modal then adds a fourth
        // layer to close.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        activity.findViewById(R.id.entry_left_side_info_btn).performClick();

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Each back closes only the top layer: the info modal, then the entry, the entries list
        // and the subcategory panel. Only the fifth back finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entry).getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.entry).getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.entries_list).getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.subcategories).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
