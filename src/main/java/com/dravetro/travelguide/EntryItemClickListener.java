package com.dravetro.travelguide;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/**
 * Opens the tapped entry through the owning activity; positions index the list passed to the
 * constructor.
 */
class EntryItemClickListener implements AdapterView.OnItemClickListener {

    final MainActivity outer;

    EntryItemClickListener(MainActivity owner, List list) {
        outer = owner;
        entries = list;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Entry entry = (Entry) this.entries.get(position);
        outer.showEntry(entry);
    }

    final List entries;
}
