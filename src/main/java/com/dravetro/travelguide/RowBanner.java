/*
 * Row view that shows one banner image. It sizes itself from the image's aspect ratio and reports
 * real, non-fallback banners to analytics when bound.
 */
package com.dravetro.travelguide;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RowBanner extends RelativeLayout {

	private ImageView photo;
	private TextView title;
	private TextView distance;
	private TextView location;
	private View rating;
	private ImageView ratingImage;
	private TextView ratingScore;
	private ImageView milgranCardsBadges;

	public RowBanner(Context context) {
		super(context);
		init();
	}

	public RowBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RowBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void inflate() {
		LayoutInflater.from(getContext()).inflate(R.layout.banner_row, this);
	}

	private void init() {
		inflate();
		photo = (ImageView) findViewById(R.id.photo);
	}

	// The banner UI data
	private Banner.UI bannerUI;
	public Banner.UI getBanner() { return bannerUI; }
	/**
	 * A row not yet bound to a banner counts as a fallback.
	 */
	public boolean isFallback() { return bannerUI != null ? bannerUI.isFallback() : true; }

	// The row height follows the banner image's aspect ratio for the given width
	private float ratioHegihtToWidth = 1f;
	public void setModel(@NonNull AnalyticsManager analyticsManager, @NonNull final Banner.UI bannerUI, final int width) {
		// Height-to-width ratio of the drawable: a 400x100 image gives 0.25, so at width 1080 both
		// the row and the photo get a minimum height of 270.
		ratioHegihtToWidth = (float)bannerUI.getDrawable().getIntrinsicHeight() / (float)bannerUI.getDrawable().getIntrinsicWidth();
		setMinimumHeight((int) ( ratioHegihtToWidth * width ));
		photo.setMinimumHeight((int) ( ratioHegihtToWidth * width ));
		this.bannerUI = bannerUI;
		// Only non-fallback banners are reported to the analytics manager as shown; both branches
		// display the same drawable.
		if(bannerUI.isFallback()) {
			photo.setImageDrawable(bannerUI.getDrawable());
		} else {
			analyticsManager.onShowBanner(bannerUI.getBanner());
			photo.setImageDrawable(bannerUI.getDrawable());
		}
	}
}
