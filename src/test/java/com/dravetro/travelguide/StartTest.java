/*
 * Tests the first start: the splash screen must sync, start MainActivity and finish, and
 * MainActivity built from that intent must request the notification policy permission and fill its
 * home grid with the guide's six root categories in a fixed order.
 */
package com.dravetro.travelguide;

import static org.junit.Assert.assertEquals;
import static cms.Host.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.dravetro.travelguide.models.RootCategory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class StartTest extends GuideTestBase {

    @Test
    public void firstStartSyncsAndOpensHomeWithTheGuidesRootCategories() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling for a second lets the splash screen's delayed work start before the waits below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity shadowSplash = shadowOf(splash);
        await(() -> shadowSplash.peekNextStartedActivity() != null);
        Intent next = shadowSplash.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        await(splash::isFinishing);

        // MainActivity is built from the splash screen's own intent, so whatever extras it carries
        // reach the home screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GridView grid = main.findViewById(R.id.main_menu_grid);
        // The grid is filled asynchronously, so the test waits for both an adapter and all six
        // items.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
        assertEquals(android.Manifest.permission.ACCESS_NOTIFICATION_POLICY,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((RootCategory) grid.getAdapter().getItem(i)).getName());
        }
        assertEquals("[Events, Sights, Sleep, Food, Shop, Activities]", names.toString());
    }
}
