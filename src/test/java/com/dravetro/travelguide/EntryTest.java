/*
 * Robolectric tests of the entry screen in MainActivity: the header and photo cycling by buttons
 * and swipe, and the info, contact, menu and rating modals. They also cover favourites, booking
 * and navigation intents, an entry that points to another, and the entry and useful-information
 * maps. openEntry reaches an entry the way a user would, through BrowseTest's helpers and a tap on
 * its row, after waiting for files to appear. Other tests go straight to showEntry with
 * findEntryById. Started intents are read back with getNextStartedActivity, which hands them out
 * in order and removes each one, so every call sees the next intent.
 */
package com.dravetro.travelguide;

import static cms.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class EntryTest extends GuideTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Syncs, waits for the photos and files, and opens the entry from its entries list. */
    private MainActivity openEntry(int root, String subcategory, String title) throws Exception {
        MainActivity activity = syncedMainActivity();
        File photos = new File(app.getFilesDir(), "app_photoes");
        // Waits for all five files at once, whichever entry a test opens, so any photo, menu or
        // KML it uses is already in place.
        await(() -> new File(photos, "museum_2.png").exists() && new File(photos, "subcategory_101.png").exists() && new File(photos, "grill_menu.pdf").exists()
                && new File(photos, "taverna_menu.png").exists() && new File(app.getFilesDir(), "app_kml/museum_walk.kml").exists());
        // A null subcategory is for roots whose tile opens the entries list directly, such as -2.
        if (subcategory == null) {
            BrowseTest.tile(activity, root).performClick();
        } else {
            BrowseTest.openEntriesOf(activity, root, subcategory);
        }
        ListView list = activity.findViewById(R.id.entries_list_list);
        // A title that is not listed gives -1, and getView then fails; the title must match the
        // row text exactly.
        int position = BrowseTest.listedTitles(activity).indexOf(title);
        // A freshly built row is passed together with its position, which is what the list's item
        // click receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anEntryShowsItsHeaderTitleAndPhotosWhichTheButtonsAndSwipesCycle() throws Exception {
        MainActivity activity = openEntry(-1, "Museums", "Town Museum");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entry).getVisibility());
        // The header shows the subcategory name upper-cased.
        assertEquals("MUSEUMS", text(activity, R.id.entry_header_name));
        assertEquals("Town Museum", text(activity, R.id.entry_title));
        assertNotNull(((ImageView) activity.findViewById(R.id.entry_header_icon)).getDrawable());
        ImageView image = activity.findViewById(R.id.entry_image);
        Drawable first = image.getDrawable();
        assertNotNull(first);

        activity.findViewById(R.id.entry_image_btn_next).performClick();
        Drawable second = image.getDrawable();
        // assertNotSame compares identity, so these checks show that a different Drawable object
        // was set, not that the pixels differ.
        assertNotSame(first, second);
        activity.findViewById(R.id.entry_image_btn_next).performClick();
        activity.findViewById(R.id.entry_image_btn_previous).performClick();
        assertNotSame(second, image.getDrawable());

        Drawable before = image.getDrawable();
        long t = android.os.SystemClock.uptimeMillis();
        // The gesture goes down at x 10 and comes up at x 300 100 ms later, with y moving 5. That
        // is 290 pixels across at roughly 2900 pixels a second, past OnSwipeTouchListener's
        // 100-pixel and 100-per-second thresholds, rightwards.
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 50, 0));
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 150, 52, 0));
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 300, 55, 0));
        assertNotSame(before, image.getDrawable());
    }

    @Test
    public void infoAndContactModalsShowTheEntrysDetailsAndContactsStartTheirIntents() throws Exception {
        MainActivity activity = openEntry(-1, "Museums", "Town Museum");
        activity.findViewById(R.id.entry_left_side_info_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entry_modal_info).getVisibility());
        // The shadow's last loaded data is the HTML the info modal rendered, which must contain
        // the bold label and a bullet entity.
        String html = shadowOf((android.webkit.WebView) activity.findViewById(R.id.entry_modal_info_content)).getLastLoadData().data;
        assertTrue(html, html.contains("<b>Open</b>daily") && html.contains("&bull;"));

        activity.findViewById(R.id.entry_left_side_contact_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entry_modal_contact).getVisibility());
        ListView contacts = activity.findViewById(R.id.contact_content_list);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            // ContactInfo.value is the raw text; the expected list fixes both the contents and
            // their order.
            values.add(((Entry.ContactInfo) contacts.getAdapter().getItem(i)).value);
        }
        assertEquals("[2100000001, 6900000001, 1 Museum Street, museum@sampletown.example, "
                + "http://museum.sampletown.example, /sampletownmuseum, /sampletownmuseum]", values.toString());

        // Position 0 dials: the stored number 2100000001 gains a +30 prefix in the tel: data.
        contacts.performItemClick(null, 0, 0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+302100000001", dial.getDataString());
        contacts.performItemClick(null, 3, 3);
        assertEquals("mailto:museum@sampletown.example", shadowOf(activity).getNextStartedActivity().getDataString());
        contacts.performItemClick(null, 4, 4);
        assertEquals("http://museum.sampletown.example", shadowOf(activity).getNextStartedActivity().getDataString());
        // Position 6 turns the handle /sampletownmuseum into a full https profile link; position 5
        // is not checked.
        contacts.performItemClick(null, 6, 6);
        assertEquals("https://www.instagram.com/sampletownmuseum", shadowOf(activity).getNextStartedActivity().getDataString());

        // Position 2, the street address, opens the entry map instead of starting an intent.
        contacts.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entry_map).getVisibility());
    }

    @Test
    public void buttonsWithoutContentAreDisabled() throws Exception {
        // This entry has no info text and no menu, so those two buttons are disabled. Contact and
        // map stay enabled, and booking is hidden.
        MainActivity activity = openEntry(-5, "Markets", "\u03a0\u03b1\u03bb\u03b9\u03ac \u0391\u03b3\u03bf\u03c1\u03ac");
        assertFalse(activity.findViewById(R.id.entry_left_side_info_btn).isEnabled());
        assertFalse(activity.findViewById(R.id.entry_left_side_menu_btn).isEnabled());
        assertTrue(activity.findViewById(R.id.entry_left_side_contact_btn).isEnabled());
        assertTrue(activity.findViewById(R.id.entry_left_side_map_btn).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.entry_booking_com_btn).getVisibility());
    }

    @Test
    public void anImageMenuShowsInTheMenuModal() throws Exception {
        MainActivity activity = syncedMainActivity();
        await(() -> new File(new File(app.getFilesDir(), "app_photoes"), "taverna_menu.png").exists());
        // Entry 4 has an image menu, so the modal shows it, and the menu button is disabled while
        // the modal is open.
        activity.showEntry(activity.dataManager.findEntryById(4));
        activity.findViewById(R.id.entry_left_side_menu_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entry_modal_menu).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.entry_modal_menu_content)).getDrawable());
        assertFalse(activity.findViewById(R.id.entry_left_side_menu_btn).isEnabled());
    }

    @Test
    public void aPdfMenuOpensInAViewerThroughTheFileProviderOrOffersTheStore() throws Exception {
        MainActivity activity = syncedMainActivity();
        await(() -> new File(new File(app.getFilesDir(), "app_photoes"), "grill_menu.pdf").exists());
        activity.showEntry(activity.dataManager.findEntryById(5));
        View menu = activity.findViewById(R.id.entry_left_side_menu_btn);
        assertTrue(menu.isEnabled());

        // With no app able to view a PDF, tapping the menu offers the store in a dialog.
        menu.performClick();
        AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(store);
        store.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button starts a store page for a PDF reader.
        assertEquals("market://details?id=com.adobe.reader", shadowOf(activity).getNextStartedActivity().getDataString());

        // Registering an activity for ACTION_VIEW of application/pdf makes the second tap find a
        // viewer.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "Viewer";
        Intent pdf = new Intent(Intent.ACTION_VIEW).setType("application/pdf");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pdf, viewer);
        menu.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The PDF is shared as a content URI from the app's FileProvider under the photos path,
        // not as a file path.
        assertEquals("content://com.phileas_guides.kifissia.fileprovider/photos/grill_menu.pdf", view.getDataString());
        // The read grant lets the viewer open a content URI it could not read otherwise.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void favouriteAddsTheEntryWithAConfirmation() throws Exception {
        MainActivity activity = openEntry(-2, null, "Harbour Hotel");
        activity.findViewById(R.id.entry_favourite_btn).performClick();
        assertNotNull(activity.findViewById(R.id.entry_added_to_favourite_confirmation).getAnimation());
        ListView favourites = activity.findViewById(R.id.favourite_list);
        // The favourites list holds exactly this entry afterwards.
        assertEquals(1, favourites.getAdapter().getCount());
        assertEquals("Harbour Hotel", ((Entry) favourites.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void aRatingIsPostedOnceAndTheReturnedAverageKept() throws Exception {
        // Another client first rates entry 1 with a 1, through an empty POST straight to the test
        // server, so the server holds a rating before the app sends one.
        HttpURLConnection other = (HttpURLConnection) new URL(cms.url() + "api/entry/1/rate/1").openConnection();
        other.setRequestMethod("POST");
        other.setDoOutput(true);
        try (OutputStream out = other.getOutputStream()) {
            out.write(new byte[0]);
        }
        assertEquals(200, other.getResponseCode());
        MainActivity activity = openEntry(-1, "Museums", "Town Museum");
        activity.findViewById(R.id.entry_rate_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entry_rating_modal).getVisibility());
        activity.findViewById(R.id.star4).performClick();
        activity.findViewById(R.id.btn_rating_submit).performClick();
        // Waits until the data manager marks entry 1's rating as sent.
        await(() -> activity.dataManager.isRatingSent(1));
        // The server now has 1 and 4 for entry 1. The database keeps 3 as the average it got back,
        // where the plain mean would be 2.5.
        assertEquals("[1, 4]", cms.ratings(1).toString());
        assertEquals(3, DatabaseHandler.get(app).findEntryById(1, activity.dataManager).getRating_average());

        // A second rating of the same entry is not posted: after idling, the server still has only
        // 1 and 4.
        activity.findViewById(R.id.entry_rate_btn).performClick();
        activity.findViewById(R.id.star5).performClick();
        activity.findViewById(R.id.btn_rating_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1, 4]", cms.ratings(1).toString());
    }

    @Test
    public void theNextEntryOpensWithItsModalsClosedAndNoStarChosen() throws Exception {
        MainActivity activity = syncedMainActivity();
        activity.showEntry(activity.dataManager.findEntryById(1));
        // The contact modal is opened and star 5 picked on entry 1 before switching to entry 12.
        activity.findViewById(R.id.entry_left_side_contact_btn).performClick();
        activity.findViewById(R.id.entry_rate_btn).performClick();
        activity.findViewById(R.id.star5).performClick();

        activity.showEntry(activity.dataManager.findEntryById(12));
        assertEquals(View.GONE, activity.findViewById(R.id.entry_modal_contact).getVisibility());
        // Submitting right after the switch posts nothing because no star is chosen; only the
        // later 3 reaches the server.
        activity.findViewById(R.id.btn_rating_submit).performClick();
        activity.findViewById(R.id.entry_rate_btn).performClick();
        activity.findViewById(R.id.star3).performClick();
        activity.findViewById(R.id.btn_rating_submit).performClick();
        await(() -> activity.dataManager.isRatingSent(12));
        assertEquals("[3]", cms.ratings(12).toString());
    }

    @Test
    public void bookingAndNavigationStartTheirIntents() throws Exception {
        MainActivity activity = openEntry(-2, null, "Harbour Hotel");
        activity.findViewById(R.id.entry_booking_com_btn).performClick();
        // The booking button opens the entry's booking page link.
        assertEquals("https://www.booking.com/hotel/harbour-hotel", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.entry_navigate_btn).performClick();
        // The navigation link is a directions query whose destination is the entry's coordinates,
        // with the comma percent-encoded as %2C.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://maps.google.com/maps?f=d&daddr=38.075%2C23.8121"));
    }

    @Test
    public void anEntryPointingToAnotherAsksFirstAndItsButtonOpensTheOther() throws Exception {
        MainActivity activity = openEntry(-9, "Announcements", "Festival tickets");
        // An entry that points to another keeps the entry panel hidden and asks with a dialog
        // first.
        assertEquals(View.GONE, activity.findViewById(R.id.entry).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tickets for the summer festival are on sale.", shadowOf(dialog).getMessage().toString());
        // Confirming opens the target entry, Summer Festival, in the entry panel.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Summer Festival", text(activity, R.id.entry_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entry).getVisibility());
    }

    @Test
    public void theEntryMapShowsTheEntryAndItsKmlPlacemarksWithFallbackTitles() throws Exception {
        MainActivity activity = openEntry(-1, "Museums", "Town Museum");
        activity.findViewById(R.id.entry_left_side_map_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entry_map).getVisibility());
        List<String> shown = new ArrayList<>();
        // mapIn comes from the base class and yields the markers of the map view with this id.
        for (Marker marker : mapIn(activity, R.id.entry_map_main).getMarkers()) {
            shown.add(marker.getTitle() + "/" + marker.getSnippet());
        }
        // The KML placemarks come first, with "-" standing in for a missing name or description.
        // The entry's own marker follows last, with its address as the snippet.
        assertEquals("[Museum entrance/Start of the walk at the main door of the museum., Sculpture garden/-, -/-, "
                + "Town Museum/1 Museum Street]", shown.toString());
    }

    @Test
    public void theUsefulInformationMapShowsOneService() throws Exception {
        MainActivity activity = syncedMainActivity();
        activity.findViewById(R.id.btn_goto_usefull_info).performClick();
        ListView list = activity.findViewById(R.id.useful_information_list);
        // Idling lets the list lay out its rows, so getChildAt(3) finds the fourth one.
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity, list.getChildAt(3).findViewById(R.id.show_map));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entry_map).getVisibility());
        List<Marker> markers = mapIn(activity, R.id.entry_map_main).getMarkers();
        // Only the tapped service is shown, as a single Town Hall marker.
        assertEquals(1, markers.size());
        assertEquals("Town Hall", markers.get(0).getTitle());
    }
}
