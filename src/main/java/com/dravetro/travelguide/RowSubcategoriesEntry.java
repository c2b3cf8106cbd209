/*
 * Tile showing a subcategory's icon and upper-cased name with fixed sizes, margins and padding. It
 * remembers the subcategory id it was bound to.
 */
package com.dravetro.travelguide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RowSubcategoriesEntry extends LinearLayout {

	private ImageView image;
	private TextView title;

	public RowSubcategoriesEntry(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RowSubcategoriesEntry(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RowSubcategoriesEntry(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.subcategories_entry, this);
		title = (TextView) findViewById(R.id.title);
		image = (ImageView) findViewById(R.id.image);
		UiUtils.fixViewSize(image, 138, 138);
		UiUtils.fixFont(title, Typefaces.createMulticolore(getContext()), 16, android.R.color.black, getContext());
		((ViewGroup.MarginLayoutParams) image.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(getContext(), 20f);
		((ViewGroup.MarginLayoutParams) image.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(getContext(), 20f);
		((ViewGroup.MarginLayoutParams) image.getLayoutParams()).topMargin = UiUtils.toAndroidLength(getContext(), 16f);
		// Padding order is left, top, right, bottom: 20 on the sides, 2 on top and 20 below.
		title.setPadding(UiUtils.toAndroidLength(getContext(), 20f), UiUtils.toAndroidLength(getContext(), 2f), UiUtils.toAndroidLength(getContext(), 20f), UiUtils.toAndroidLength(getContext(), 20f));
		UiUtils.fixViewSize(title, 178, 70);
	}

	/**
	 * Stays 0 until setModel runs.
	 */
	private int subcategoryId;
	public void setModel(@NonNull String name, @NonNull Drawable icon, int id) {
		// toUpperCase uses the default locale, so the shown name depends on the device language.
		title.setText(name.toUpperCase());
		image.setImageDrawable(icon);
		this.subcategoryId = id;
	}
	public int getSubcategoryId() {
		return subcategoryId;
	}
}
