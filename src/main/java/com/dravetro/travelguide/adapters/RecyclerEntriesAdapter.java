/*
 * Drives a RecyclerView with an optional banner row at position 0, followed by one row per Entry.
 * setEntries replaces the whole model but notifies no observers, so refreshing the view is up to
 * the caller. Positions map to entries by subtracting one when a banner is present. The view type
 * chosen in getItemViewType decides whether onCreateViewHolder builds a banner or an entry holder,
 * which onBindViewHolder then casts back. Clicks from both holders go through the adapter's own
 * OnEntryClickListener methods, which forward to the listener given to setOnEntryClickListener if
 * one is set.
 */
package com.dravetro.travelguide.adapters;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dravetro.travelguide.AnalyticsManager;
import com.dravetro.travelguide.Banner;
import com.dravetro.travelguide.DataManager;
import com.dravetro.travelguide.Entry;
import com.dravetro.travelguide.RowBanner;
import com.dravetro.travelguide.RowEntry;
import com.dravetro.travelguide.TourGuidesApplication;

import java.util.Collections;
import java.util.List;

public class RecyclerEntriesAdapter extends RecyclerView.Adapter<RecyclerEntriesAdapter.Holder>
        implements OnEntryClickListener {

    /**
     * RecyclerView view types need not start at zero; only the banner value is tested directly in
     * onCreateViewHolder.
     */
    private static final int VIEW_TYPE_BANNER = 1;
    private static final int VIEW_TYPE_ENTRY  = 2;

    private OnEntryClickListener onEntryClickListener;


    public void setOnEntryClickListener(OnEntryClickListener listener) {
        this.onEntryClickListener = listener;
    }


    /**
     * Starts empty so counting works before setEntries is called; the list passed in later is kept
     * by reference, not copied.
     */
    private List<Entry> entries = Collections.emptyList();

    private Banner.UI banner;
    private int listWidth;
    private boolean hideRating = false;


    private AnalyticsManager analyticsManager;


    public void setEntries(@Nullable Banner.UI banner, List<Entry> entries, int listWidth,
        boolean hideRating, @NonNull AnalyticsManager analytics) {

        // A fallback banner is discarded, so it neither takes position 0 nor shifts the entries.
        this.banner      = (banner != null && banner.isFallback()) ? null : banner;
        this.entries     = entries;
        this.listWidth   = listWidth;
        this.hideRating  = hideRating;

        analyticsManager = analytics;
    }


    private Banner.UI getBanner() {
        return banner;
    }


    private Entry getItem(int position) {
        // With a banner, adapter position 1 reads entries.get(0); without one, position 1 reads
        // entries.get(1).
        return entries.get(position - (banner == null ? 0 : 1));
    }


    @Override
    public int getItemCount() {
        return entries.size() + (banner == null ? 0 : 1);
    }


    @Override
    public long getItemId(int position) {
        // The banner's id is its hashCode; every other position uses the entry's own id.
        if (banner != null && position == 0) return banner.hashCode();
        return getItem(position).getEntryId();
    }


    @Override
    public int getItemViewType(int position) {
        if (banner != null && position == 0) return VIEW_TYPE_BANNER;
        return VIEW_TYPE_ENTRY;
    }


    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any type other than the banner type, including VIEW_TYPE_ENTRY, builds an entry row.
        if (viewType != VIEW_TYPE_BANNER) {
            RowEntry row = new RowEntry(parent.getContext());
            return new HolderEntry(row);
        }

        final RowBanner row = new RowBanner(parent.getContext());
        return new HolderBanner(row);
    }


    @Override
    public void onBindViewHolder(Holder holder, int position) {

        boolean handled = false;

        // These casts depend on getItemViewType having chosen the matching holder type for the
        // same position.
        if (banner != null && position == 0) {
            handled = true;
            ((HolderBanner)holder).bind(banner, listWidth);
        }

        if (!handled) {
            ((HolderEntry)holder).bind(getItem(position), hideRating);
        }
    }


    /**
     * Each concrete holder registers itself as its row's click listener in its constructor.
     */
    public abstract class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Holder(View itemView) {super(itemView);}
    }


    public class HolderEntry extends Holder {

        private final RowEntry rowEntry;


        public HolderEntry (RowEntry rowEntry) {
            super(rowEntry);
            this.rowEntry = rowEntry;
            this.rowEntry.setOnClickListener(this);
        }

        private void bind(@NonNull Entry entry, boolean hideRating) {
            rowEntry.setModel(entry, hideRating);
        }

        @Override
        public void onClick(View v) {
            // Reports the entry the row currently shows, read back from the row rather than from
            // the adapter position.
            RecyclerEntriesAdapter.this.onEntryClick(rowEntry.getEntry());
        }

        public final int TYPE = VIEW_TYPE_ENTRY;
    }


    public class HolderBanner extends Holder {

        private final RowBanner rowBanner;


        public HolderBanner (RowBanner rowBanner) {
            super(rowBanner);
            this.rowBanner = rowBanner;
            this.rowBanner.setOnClickListener(this);
        }


        private void bind(@NonNull Banner.UI banner, int listWidth) {
            rowBanner.setModel(analyticsManager(), banner, listWidth);
        }


        @Override
        public void onClick(View v) {

            // Taps on a fallback banner row do nothing and are not logged.
            if (rowBanner.isFallback()) return;

            Banner.UI banner = rowBanner.getBanner();
            Banner advert = banner.getBanner();

            // The tap is logged before either action is tried, so it is counted even when neither
            // action succeeds.
            analyticsManager().onTapBanner(banner.getBanner());

            try {
                // First choice is opening the entry the advert points at; a lookup exception or a
                // missing entry falls through to the link.
                DataManager dataManager = DataManager.get(TourGuidesApplication.getContext());
                Entry entry = dataManager.findEntryById(advert.getEntryId());
                if (entry != null) {
                    RecyclerEntriesAdapter.this.onEntryClick(entry);
                    return;
                }
            } catch (Exception e) {
                /* Just carry on */
            }

            try {
                // Second choice is a VIEW intent for the advert's URL; a null or empty URL, or any
                // exception, leaves the tap with no action.
                if (advert.getLinkUrl() != null && advert.getLinkUrl().length() > 0) {
                    Intent action = new Intent("android.intent.action.VIEW",
                            Uri.parse(advert.getLinkUrl()));
                    RecyclerEntriesAdapter.this.startActivity(action);
                    return;
                }
            }

            catch (Exception e) {
                /* Just carry on */
            }
        }

        public final int TYPE = VIEW_TYPE_BANNER;

    }


    @Override
    public void onEntryClick(Entry entry) {
        // Without a listener the click is dropped silently; startActivity below does the same.
        if (this.onEntryClickListener != null) {
            this.onEntryClickListener.onEntryClick(entry);
        }
    }


    @Override
    public void startActivity(Intent intent) {
        if (this.onEntryClickListener != null) {
            this.onEntryClickListener.startActivity(intent);
        }
    }


    private AnalyticsManager analyticsManager() {
        return analyticsManager;
    }
}
