/*
 * Row for one useful-information service, showing its name, phone and location. A call button
 * opens the dialer, and a map button hands the row's Model to MainActivity. Model holds the
 * service data and coordinates, read either from a database cursor or from JSON. Service and
 * location are overridden by a translation for the device language when one exists. setModel must
 * run before any click, since both handlers read the stored model.
 */
package com.dravetro.travelguide;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RowUsefulInformation extends LinearLayout implements View.OnClickListener {

	private TextView service;
	private TextView phone;
	private TextView location;

	public RowUsefulInformation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RowUsefulInformation(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RowUsefulInformation(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.useful_information_row, this);
		findViewById(R.id.call_phone).setClickable(true);
		findViewById(R.id.call_phone).setOnClickListener(this);
		findViewById(R.id.show_map).setClickable(true);
		findViewById(R.id.show_map).setOnClickListener(this);
		((ViewGroup.MarginLayoutParams)findViewById(R.id.show_map).getLayoutParams()).leftMargin = UiUtils.toAndroidLength(getContext(), 15f);
		((ViewGroup.MarginLayoutParams)findViewById(R.id.show_map).getLayoutParams()).rightMargin = UiUtils.toAndroidLength(getContext(), 15f);
		service = (TextView) findViewById(R.id.service);
		phone = (TextView) findViewById(R.id.phone);
		location = (TextView) findViewById(R.id.location);
		UiUtils.fixFont(service, Typefaces.createDefaultBold(getContext()), 24, android.R.color.black, getContext());
		UiUtils.fixFont(phone, Typefaces.createDefaultRegular(getContext()), 22, android.R.color.black, getContext());
		UiUtils.fixFont(location, Typefaces.createDefaultRegular(getContext()), 22, android.R.color.black, getContext());
	}

	private String phonePrefix;
	private Model model;
	/**
	 * phonePrefix is kept only for dialing; the displayed phone stays unprefixed.
	 */
	public void setModel(Model model, @NonNull String phonePrefix) {
		this.phonePrefix = phonePrefix;
		this.model = model;
		service.setText(model.getService());
		phone.setText(model.getPhone());
		location.setText(model.getLocation());
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {

			case R.id.call_phone:
				try {
					String actualPhone = model.getPhone();
					// Only numbers longer than 5 characters get the prefix: "112" is dialed as is,
					// while "2101234567" becomes phonePrefix followed by it.
					actualPhone = actualPhone.length() > 5 ? phonePrefix + actualPhone : actualPhone;
					// ACTION_DIAL only fills in the dialer. If starting it fails, the catch shows
					// a toast with the prefixed number.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actualPhone));
					getContext().startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getContext(), "Could not call " + phonePrefix + model.getPhone(), Toast.LENGTH_LONG).show();
				}
				break;

			// Hands the whole model, coordinates included, to MainActivity, which the context must
			// be.
			case R.id.show_map:
				((MainActivity)getContext()).showMap(model);
				break;

		}
	}

	// Data of a useful information row, also used to show its location on the map
	public static class Model implements Serializable {
		private String service;
		private String phone;
		private String location;
		private final double lat;
		private final double lon;
		private JSONObject translationsJSON;
		/**
		 * A null location column falls back to defaultLocation, while latitude and longitude come
		 * straight from their columns.
		 */
		public Model(@NonNull Cursor cursor, String defaultLocation) {
			this.service = cursor.getString(cursor.getColumnIndex("service"));
			this.phone = cursor.getString(cursor.getColumnIndex("phone"));
			this.location = cursor.getString(cursor.getColumnIndex("location")) != null ? cursor.getString(cursor.getColumnIndex("location")) : defaultLocation;
			this.lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
			this.lon = cursor.getDouble(cursor.getColumnIndex("longitude"));
			// Only the language part of the locale is matched, e.g. "de": translations["de"] may
			// supply service and location, and each keeps its current value when absent. A null or
			// malformed translations column throws here and is ignored, leaving the untranslated
			// values.
			try {
				// Override with translations for the current language
				translationsJSON = new JSONObject(cursor.getString(cursor.getColumnIndex("translations")));
				String locale = Locale.getDefault().getLanguage();
				if (translationsJSON != null && translationsJSON.has(locale)) {
					JSONObject json = translationsJSON.optJSONObject(locale);
					if (json != null) {
						this.service = json.optString("service", this.service);
						this.location = json.optString("location", this.location);
					}
				}
			} catch (Exception ignore) {}
		}
		/**
		 * service and phone are required, and getString throws JSONException when either is
		 * missing. location, lat and lon fall back to the arguments. Translations are applied as
		 * in the cursor constructor, and a missing or non-object entry is simply skipped.
		 */
		@Deprecated
		public Model(JSONObject json, String defaultLocation, double lat, double lon) throws JSONException {
			this.service = json.getString("service");
			this.location = json.optString("location", defaultLocation);
			this.phone = json.getString("phone");
			this.lat = json.optDouble("lat", lat);
			this.lon = json.optDouble("lon", lon);
			translationsJSON = json.optJSONObject("translations");
			String locale = Locale.getDefault().getLanguage();
			if (translationsJSON != null && translationsJSON.has(locale)) {
				JSONObject localeJson = translationsJSON.optJSONObject(locale);
				if (localeJson != null) {
					this.service = localeJson.optString("service", this.service);
					this.location = localeJson.optString("location", this.location);
				}
			}
		}
		public String getService() {
			return service;
		}
		public String getPhone() {
			return phone;
		}

		public String getLocation() {
			return location;
		}

		public double getLat() {
			return lat;
		}

		public double getLon() {
			return lon;
		}
	}

}
