/*
 * Callback for tapped entries and for starting activities from rows.
 */
package com.dravetro.travelguide.adapters;

import android.content.Intent;

import com.dravetro.travelguide.Entry;

public interface OnEntryClickListener {
    void onEntryClick(Entry entry);
    void startActivity(Intent intent);
}
