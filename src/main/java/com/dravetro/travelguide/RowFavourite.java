/*
 * Favourite-list row that reuses RowEntry with the favourite_row layout and adds a remove button.
 * Tapping the entry opens it, and tapping remove unfavourites it and refreshes the favourites
 * list.
 */
package com.dravetro.travelguide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RowFavourite extends RowEntry implements View.OnClickListener {

	public RowFavourite(Context context) {
		super(context);
		init();
	}

	public RowFavourite(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RowFavourite(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Called from RowEntry's constructor before this class's own init, so favourite_row must
	 * supply every view RowEntry looks up, plus entry_row and remove_btn.
	 */
	@Override
	protected void inflate() {
		LayoutInflater.from(getContext()).inflate(R.layout.favourite_row, this);
	}

	private void init() {
		findViewById(R.id.entry_row).setClickable(true);
		findViewById(R.id.entry_row).setOnClickListener(this);
		findViewById(R.id.remove_btn).setClickable(true);
		findViewById(R.id.remove_btn).setOnClickListener(this);
		// The 110-unit right margin set on the entry area below leaves room for this 75-unit
		// remove button.
		UiUtils.fixViewSize(findViewById(R.id.remove_btn), 75, 75);
		((ViewGroup.MarginLayoutParams)(findViewById(R.id.entry_row).getLayoutParams())).rightMargin = UiUtils.toAndroidLength(getContext(), 110f);
	}

	@Override
	public void onClick(View v) {
		// Both branches assume the context is a MainActivity. After unfavouriting, the adapter of
		// the favourites ListView is told its data changed so the row disappears.
		if(v.getId() == R.id.remove_btn) {
			MainActivity mainActivity = (MainActivity) getContext();
			Entry entry = getEntry();
			if(entry != null && getContext() != null) {
				mainActivity.dataManager.unfavourite(entry.getEntryId());
				((BaseAdapter) ((ListView)mainActivity.findViewById(R.id.favourite_list)).getAdapter()).notifyDataSetChanged();
			}
		} else {
			MainActivity mainActivity = (MainActivity) getContext();
			Entry entry = getEntry();
			if(entry != null && getContext() != null) {
				mainActivity.showEntry(entry);
			}
		}
	}

}
