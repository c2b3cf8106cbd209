/*
 * Robolectric tests that drive MainActivity's search, favourites, useful information and guide
 * info screens through their views, then check what those screens show and which activities they
 * start. Search results are read by binding rows straight through the RecyclerView's adapter, so
 * they do not depend on which children have been laid out. The favourites and useful information
 * lists are idled on the main looper before a child row is tapped. Each test starts from
 * syncedMainActivity, and some call freshProcess and build a new MainActivity to check what
 * outlives the first one.
 */
package com.dravetro.travelguide;

import static cms.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravetro.travelguide.adapters.RecyclerEntriesAdapter;
import com.dravetro.travelguide.settings.SettingsActivity;

import android.support.v7.widget.RecyclerView;
import android.text.Spanned;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class SearchFavouritesInfoTest extends GuideTestBase {

    private static RecyclerView results(MainActivity activity) {
        return activity.findViewById(R.id.search_recycler);
    }

    /** The row the search list shows at a position, bound as the list binds it. */
    private static RowEntry row(MainActivity activity, int position) {
        // Creates a holder of the item's own view type and binds it, so each call returns a new
        // RowEntry regardless of which rows the RecyclerView has laid out; the casts fail if the
        // adapter or item view is of another class.
        RecyclerEntriesAdapter adapter = (RecyclerEntriesAdapter) results(activity).getAdapter();
        RecyclerEntriesAdapter.Holder holder = adapter.onCreateViewHolder(results(activity), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return (RowEntry) holder.itemView;
    }

    /**
     * Opens the search screen, types the keyword, lets press start the search, waits for results
     * and returns one label per row in adapter order.
     */
    private static List<String> searchFor(MainActivity activity, String keyword, Runnable press) throws Exception {
        activity.findViewById(R.id.btn_goto_search).performClick();
        // Clearing the adapter means the await below passes only once this search sets a new one;
        // without it, a second search in the same test would read the previous search's rows.
        results(activity).setAdapter(null);
        ((EditText) activity.findViewById(R.id.search_keyword)).setText(keyword);
        press.run();
        // Host.await polls every 20 ms, idling the main looper between checks, and throws an
        // AssertionError after about 30 seconds.
        await(() -> results(activity).getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results(activity).getAdapter().getItemCount(); i++) {
            Entry entry = row(activity, i).getEntry();
            // Prefixing category rows lets one string comparison check both the order and the kind
            // of each row, e.g. "category Museums".
            titles.add((entry instanceof EntryMockCategory ? "category " : "") + entry.getTitle());
        }
        return titles;
    }

    @Test
    public void searchListsCategoriesThenEntriesAndOpensThem() throws Exception {
        MainActivity activity = syncedMainActivity();
        tap(activity, activity.findViewById(R.id.btn_goto_search));
        tap(activity, activity.findViewById(R.id.search_keyword));
        // Tapping the keyword field must give it focus before any text is typed.
        assertTrue(activity.findViewById(R.id.search_keyword).isFocused());
        List<String> found = searchFor(activity, "MUSE", () -> tap(activity, activity.findViewById(R.id.search_button)));
        // One category row must come first, followed by the matching entries in this order.
        assertEquals("[category Museums, Town Museum, Archaeology Hall, Bell Museum]", found.toString());
        // The list reuses the category's row for Town Museum, which shows its score again.
        RecyclerEntriesAdapter adapter = (RecyclerEntriesAdapter) results(activity).getAdapter();
        RecyclerEntriesAdapter.Holder reused = adapter.onCreateViewHolder(results(activity), adapter.getItemViewType(0));
        adapter.onBindViewHolder(reused, 0);
        adapter.onBindViewHolder(reused, 1);
        // Rebinding one holder from position 0 to position 1 must set the score's visibility
        // again, not keep whatever the category binding left.
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.rating_score).getVisibility());

        // Clicking an entry row opens that entry, which is checked through the title view it
        // fills.
        row(activity, 1).performClick();
        assertEquals("Town Museum", ((TextView) activity.findViewById(R.id.entry_title)).getText().toString());
        row(activity, 0).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entries_list).getVisibility());
        // Clicking the category row shows the entries list with the category name in upper case:
        // "Museums" becomes "MUSEUMS".
        assertEquals("MUSEUMS", ((TextView) activity.findViewById(R.id.entries_list_category_name)).getText().toString());
    }

    @Test
    public void accentsAndCaseAreFoldedAndTheKeyboardsActionsSearchToo() throws Exception {
        MainActivity activity = syncedMainActivity();
        EditText keyword = activity.findViewById(R.id.search_keyword);
        // The first search is started by the keyboard's search action and the second by an Enter
        // key-down event, so both must reach the same search as the button.
        assertEquals("[\u03a0\u03b1\u03bb\u03b9\u03ac \u0391\u03b3\u03bf\u03c1\u03ac]",
                searchFor(activity, "\u0391\u0393\u039f\u03a1\u0391", () -> keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH)).toString());
        // A lower-case keyword with a space in it must match exactly one title.
        assertEquals("[Harbour Hotel]", searchFor(activity, "harbour h",
                () -> keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))).toString());
    }

    @Test
    public void favouritesAreListedOpenedRemovedAndKeptAcrossRestarts() throws Exception {
        MainActivity activity = syncedMainActivity();
        // Entry id 3 is shown and marked as a favourite; the later title check expects it to be
        // Harbour Hotel.
        activity.showEntry(activity.dataManager.findEntryById(3));
        activity.findViewById(R.id.entry_favourite_btn).performClick();

        freshProcess();
        // Building a new activity after freshProcess checks that the favourite was stored rather
        // than only held by the first activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_goto_favourites).performClick();
        ListView favourites = activity.findViewById(R.id.favourite_list);
        assertEquals(1, favourites.getAdapter().getCount());
        // Idling lets the list lay out its rows so getChildAt(0) has one to tap.
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity, favourites.getChildAt(0).findViewById(R.id.entry_row));
        assertEquals("Harbour Hotel", ((TextView) activity.findViewById(R.id.entry_title)).getText().toString());

        activity.findViewById(R.id.btn_goto_favourites).performClick();
        tap(activity, favourites.getChildAt(0).findViewById(R.id.remove_btn));
        // Removal must drop the adapter's count to 0 at once, without any further idling.
        assertEquals(0, favourites.getAdapter().getCount());
    }

    @Test
    public void usefulInformationListsBundledThenSyncedRowsAndDialsWithThePrefix() throws Exception {
        syncedMainActivity();
        freshProcess();
        // One sync runs first, and then a new activity after freshProcess must list what that sync
        // stored.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_goto_usefull_info).performClick();
        ListView list = activity.findViewById(R.id.useful_information_list);
        List<String> services = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            services.add(((RowUsefulInformation.Model) list.getAdapter().getItem(i)).getService());
        }
        // The whole order is asserted, so a change in how the stored rows are merged or sorted
        // fails here.
        assertEquals("[Emergency, Police, Tourist Police, Town Hall, Taxi, Harbour Office]", services.toString());

        shadowOf(Looper.getMainLooper()).idle();
        tap(activity, list.getChildAt(0).findViewById(R.id.call_phone));
        // getNextStartedActivity consumes the intent, so each dial is checked right after its tap;
        // row 0 dials its number as it stands.
        assertEquals("tel:112", shadowOf(activity).getNextStartedActivity().getDataString());
        // Row 5 is built with getView instead of read from the laid-out children, so the check
        // still works if the list lays out fewer rows; its number is expected with a plus-led
        // prefix in front.
        list.getAdapter().getView(5, null, list).findViewById(R.id.call_phone).performClick();
        assertEquals("tel:+302100000100", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void guideInfoShowsTheGuidesLinksAndOpensSocialPagesAndSettings() throws Exception {
        MainActivity activity = syncedMainActivity();
        activity.findViewById(R.id.app_logo).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide_info).getVisibility());
        TextView info = activity.findViewById(R.id.guide_info_content);
        assertTrue(info.getText().toString().startsWith("Sample Town guide"));
        // The info text must be Spanned with URL spans; only the first link's target is checked.
        URLSpan[] links = ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class);
        assertEquals("https://guide.travelguide.example/", links[0].getURL());

        activity.findViewById(R.id.guide_info_fb).performClick();
        // Each button starts an activity that is consumed in turn, so the facebook, instagram and
        // settings checks must keep this order.
        assertEquals("http://www.facebook.com/sampletownguide", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.guide_info_instagram).performClick();
        assertEquals("https://www.instagram.com/example_guides", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.btn_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        activity.findViewById(R.id.guide_info_close).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.guide_info).getVisibility());
        activity.findViewById(R.id.app_logo).performClick();
        // The logo reopens the panel first, so the back key has an open panel to close.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, activity.findViewById(R.id.guide_info).getVisibility());
    }
}
