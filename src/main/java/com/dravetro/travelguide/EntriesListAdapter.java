/*
 * Entry list adapter for MainActivity that gives its base class the activity's analytics manager
 * and the list view's measured width.
 */
package com.dravetro.travelguide;

import android.content.Context;
import android.widget.ListView;

import com.dravetro.travelguide.adapters.ArrayEntriesAdapter;

import java.util.List;

class EntriesListAdapter extends ArrayEntriesAdapter {

    final MainActivity activity;

    @Override
    protected AnalyticsManager analyticsManager() {
        return activity.analyticsManager();
    }


    @Override
    protected int getListWidth() {
        // The measured width stays 0 until the list has been measured.
        return listView.getMeasuredWidth();
    }

    EntriesListAdapter(MainActivity activity, Context context, List<Entry> entries, boolean isEvent, Banner.UI banner, ListView listView) {
        super(context, entries, isEvent, banner);
        this.activity = activity;
        this.listView = listView;
    }

    /**
     * This field is assigned after the super call, so it is still null while the base constructor
     * runs.
     */
    final ListView listView;
}
