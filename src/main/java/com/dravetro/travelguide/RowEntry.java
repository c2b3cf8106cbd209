/*
 * List row for one entry: it inflates a layout, looks up the photo, title, distance, location and
 * rating views once, and setModel fills them from an Entry. The photo starts as the data manager's
 * fallback picture and is replaced by the entry's first local photo, loaded through Ion. Colours
 * depend on whether the entry is a category placeholder, a normal entry or a prioritised one. The
 * rating block appears only for rating-capable categories with an average in range.
 */
package com.dravetro.travelguide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravetro.travelguide.settings.PreferencesManager;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class RowEntry extends RelativeLayout {

	private ImageView photo;
	private TextView title;
	private TextView distance;
	private TextView location;
	private View rating;
	private ImageView ratingImage;
	private TextView ratingScore;
	private ImageView milgranCardsBadges;

	public RowEntry(Context context) {
		super(context);
		init();
	}

	public RowEntry(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RowEntry(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Package-private so subclasses can inflate a different layout. It runs inside the
	 * constructor, so any layout used must contain every id that init looks up.
	 */
	void inflate() {
		LayoutInflater.from(getContext()).inflate(R.layout.entry_row, this);
	}

	private void init() {
		inflate();
		photo = (ImageView) findViewById(R.id.photo);
		rating = findViewById(R.id.rating);
		ratingImage = (ImageView) rating.findViewById(R.id.rating_img);
		ratingScore = (TextView) rating.findViewById(R.id.rating_score);
		title = (TextView) findViewById(R.id.title);
		distance = (TextView) findViewById(R.id.distance);
		location = (TextView) findViewById(R.id.location);
		milgranCardsBadges = (ImageView) findViewById(R.id.milgranCardsBadge);
		UiUtils.fixFont(title, Typefaces.createDefaultBold(getContext()), 26, android.R.color.black, getContext());
		UiUtils.fixFont(distance, Typefaces.createDefaultBold(getContext()), 24, android.R.color.black, getContext());
		UiUtils.fixFont(location, Typefaces.createDefaultRegular(getContext()), 24, android.R.color.black, getContext());
		UiUtils.fixFont(ratingScore, Typefaces.createDefaultBold(getContext()), 24, android.R.color.black, getContext());
	}

	// Entry data
	private Entry entry;
	public Entry getEntry() { return entry; }

	public void setModel(@NonNull final Entry entry) {
		setModel(entry, false);
	}
	public void setModel(@NonNull final Entry entry, boolean foregroundList) {
		// Takes the DataManager from the hosting activity, so this overload requires the view's
		// context to be a MainActivity.
		setModel(entry, foregroundList, ((MainActivity)getContext()).dataManager);
	}
	public void setModel(@NonNull final Entry entry, boolean foregroundList, DataManager dataManager) {
		this.entry = entry;
		Context context = TourGuidesApplication.getContext();
		final Drawable cachedFallback = dataManager.photoFallback(context, entry, true, true);
		// Rows share the cached picture's bitmap, not its bounds, which each view sets for itself.
		final Drawable fallback = cachedFallback == null ? null : cachedFallback.getConstantState().newDrawable();
		photo.setImageDrawable(fallback);
		if(entry.getPhotos() != null && entry.getPhotos().size() > 0) {
			String filename = dataManager.photoLocalFilenameStr(context, entry.getPhotos().get(0));
			// Ion keeps the fallback visible while loading and on error, and the callback sets the
			// fallback again on failure.
			Ion.with(photo).placeholder(fallback).error(fallback)
				.smartSize(true)
				.load(filename).setCallback(new FutureCallback<ImageView>() {
					@Override
					public void onCompleted(Exception error, ImageView imageView) {
						if (error != null) {
							photo.setImageDrawable(fallback);
						}
					}
				});
		}
		if(PreferencesManager.isDevMode(getContext())) {
			// Developer mode prefixes the title with the entry id, e.g. "[42] Museum".
			title.setText("[" + entry.getEntryId() + "] " + entry.getTitle());
		} else {
			title.setText(entry.getTitle());
		}
		distance.setText(entry.getDistance());
		location.setText(entry.getAddress());
		// Placeholder category entries take the root category's colour with white text, and hide
		// the badge and the rating.
		if(EntryMockCategory.class.isInstance(entry)) {
			setBackgroundColor(dataManager.findCategoryColor(entry.getRootCategoryId()));
			title.setTextColor(Color.WHITE);
			distance.setTextColor(Color.WHITE);
			location.setTextColor(Color.WHITE);
			ratingScore.setVisibility(View.INVISIBLE);
			milgranCardsBadges.setVisibility(View.INVISIBLE);
			rating.setVisibility(View.GONE);
		} else {
			// Priority 0 gives a plain white row. Any other priority is highlighted: yellow with
			// the badge for cards entries, grey otherwise.
			if(entry.getPriority() == 0) {
				setBackgroundColor(Color.WHITE);
				title.setTextColor(Color.BLACK);
				distance.setTextColor(Color.BLACK);
				location.setTextColor(Color.BLACK);
				ratingScore.setTextColor(Color.BLACK);
				milgranCardsBadges.setVisibility(View.INVISIBLE);
			} else {
				// Highlighted background color
				if(entry.isMilgranCards()) {
					milgranCardsBadges.setVisibility(View.VISIBLE);
					setBackgroundColor(Color.parseColor("#fdc214"));
				}
				else {
					milgranCardsBadges.setVisibility(View.INVISIBLE);
					setBackgroundColor(Color.parseColor("#70706e"));
				}
				title.setTextColor(Color.WHITE);
				distance.setTextColor(Color.WHITE);
				location.setTextColor(Color.WHITE);
				ratingScore.setTextColor(Color.WHITE);
			}
			// Averages outside 0 to 5 hide the rating. An average of 0 shows the empty rating icon
			// and "-/5"; any other value shows the number followed by a smaller "/5".
			if(dataManager.isRatingSupported(entry.getCategoryId()) && entry.getRating_average() >= 0 && entry.getRating_average() <= 5) {
				rating.setVisibility(View.VISIBLE);
				ratingScore.setVisibility(View.VISIBLE);
				ratingImage.setImageResource(entry.getRating_average() == 0 ? R.drawable.rating_none : R.drawable.rating_icon );
				String score = entry.getRating_average() == 0 ? "-" : String.valueOf(entry.getRating_average());
				ratingScore.setText(Html.fromHtml(score + "<small>/5</small>"));
			} else {
				rating.setVisibility(View.GONE);
			}
		}
	}

}
