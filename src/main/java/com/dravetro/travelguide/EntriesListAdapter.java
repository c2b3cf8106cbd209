package com.dravetro.travelguide;

import android.content.Context;
import android.widget.ListView;

import com.dravetro.travelguide.adapters.ArrayEntriesAdapter;

import java.util.List;

/**
 * Supplies the analytics and list-width hooks from the owner and list view given to the
 * constructor.
 */
class EntriesListAdapter extends ArrayEntriesAdapter {

    final MainActivity outer;

    @Override
    protected AnalyticsManager analyticsManager() {
        return outer.analyticsManager();
    }


    @Override
    protected int getListWidth() {
        // Measured width is 0 until the list view has been measured.
        return listView.getMeasuredWidth();
    }

    EntriesListAdapter(MainActivity owner, Context context, List list, boolean flag, Banner.UI ui, ListView listview) {
        super(context, list, flag, ui);
        outer = owner;
        listView = listview;
    }

    final ListView listView;
}
