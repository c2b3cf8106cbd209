/*
 * Checks that the app runs under TourGuidesApplication and that a plain MainActivity launch,
 * without any sync, shows the five side-menu buttons as visible and clickable.
 */
package com.dravetro.travelguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeScreenTest extends GuideTestBase {

    @Test
    public void mainActivityShowsItsSideMenu() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TourGuidesApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-thread work so the buttons' state is settled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.btn_goto_home, R.id.btn_goto_usefull_info, R.id.btn_goto_map,
                R.id.btn_goto_favourites, R.id.btn_goto_search}) {
            View button = activity.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertTrue(button.isClickable());
        }
    }
}
