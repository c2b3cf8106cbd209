/*
 * Opens the tapped entry by looking up the clicked position in the entries list and passing that
 * entry to MainActivity.showEntry.
 */
package com.dravetro.travelguide;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

class EntryItemClickListener implements AdapterView.OnItemClickListener {

    final MainActivity activity;

    EntryItemClickListener(MainActivity activity, List<Entry> entries) {
        this.activity = activity;
        this.entries = entries;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes this list directly, so the list must hold the entries in the same
        // order the view shows them.
        Entry entry = this.entries.get(position);
        activity.showEntry(entry);
    }

    final List<Entry> entries;
}
