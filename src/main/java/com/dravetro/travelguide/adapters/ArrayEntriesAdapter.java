/*
 * Feeds a ListView with Entry rows, optionally preceded by a single banner row at position 0. When
 * a non-fallback banner is present, every position shifts by one. getCount adds one, and
 * getItemViewType and getView treat position 0 as the banner and map later positions back to the
 * backing list by subtracting one. Subclasses supply the analytics manager and list width that the
 * banner row needs.
 */
package com.dravetro.travelguide.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dravetro.travelguide.AnalyticsManager;
import com.dravetro.travelguide.Banner;
import com.dravetro.travelguide.Entry;
import com.dravetro.travelguide.R;
import com.dravetro.travelguide.RowBanner;
import com.dravetro.travelguide.RowEntry;

import java.util.List;

/**
 * An {@link ArrayAdapter} that wraps around each {@link Entry} and displays
 * entries into a ListView.
 */
public abstract class ArrayEntriesAdapter extends ArrayAdapter<Entry> {

    /**
     * View type ids returned by getItemViewType; ListView requires them to lie in 0 to
     * getViewTypeCount() - 1, so the two types use 0 and 1.
     */
    private final int VIEW_TYPE_BANNER = 0;
    private final int VIEW_TYPE_ENTRY  = 1;

    private boolean isEvent = false;

    private final Banner.UI banner;


    /**
     * Constructs a new {@link ArrayEntriesAdapter}.
     *
     * @param context The current context.
     * @param options A List of Entry objects to display in a list.
     */
    public ArrayEntriesAdapter(Context context, List<Entry> options, boolean isEvent,
                               Banner.UI banner) {
        super(context, R.layout.entry_row, options);
        this.isEvent = isEvent;
        // A fallback banner becomes null, so the list then shows only entries with no offset; a
        // null banner stays null.
        this.banner = (banner != null && banner.isFallback()) ? null : banner;
    }


    public Banner.UI getBanner() {
        return banner;
    }


    @Override
    public int getCount() {
        int offset = (banner != null) ? 1 : 0;
        return super.getCount() + offset;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (position == 0 && banner != null) {

            RowBanner row;

            // A recycled view is reused only if it is already a RowBanner; any other view handed
            // back for position 0 is replaced with a new banner row.
            if (convertView != null && RowBanner.class.isInstance(convertView)) {
                row = (RowBanner) convertView;
            } else {
                row = new RowBanner(getContext());
            }

            row.setModel(analyticsManager(), banner, getListWidth());

            return row;
        }

        RowEntry row;

        if (convertView != null && RowEntry.class.isInstance(convertView)) {
            row = (RowEntry) convertView;
        } else {
            row = new RowEntry(getContext());
        }

        int offset = (banner != null) ? 1 : 0;
        // With a banner, list position 3 reads element 2 of the backing list; without one,
        // positions match directly.
        Entry item = getItem(position - offset);
        row.setModel(item, isEvent);

        return row;
    }


    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public int getItemViewType(int position) {
        if (position == 0 && banner != null) return VIEW_TYPE_BANNER ;
        return VIEW_TYPE_ENTRY;
    }


    protected abstract AnalyticsManager analyticsManager();
    protected abstract int getListWidth();
}
