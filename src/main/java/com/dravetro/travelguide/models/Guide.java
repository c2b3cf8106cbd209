/*
 * Builds an immutable guide from the current row of a database cursor, reading id, slug, center
 * coordinates and title. When the row has a translations JSON, the title is replaced by the
 * translation for the database's default language, if that translation exists.
 */
package com.dravetro.travelguide.models;

import android.database.Cursor;

import com.dravetro.travelguide.DatabaseHandler;
import com.dravetro.travelguide.TourGuidesApplication;

import org.json.JSONObject;

/**
 * Guide model object
 */

public class Guide {

    private final int id;
    private final float centerLat, centerLon;
    private final String slug, title;

    public Guide(Cursor c) {
        //id, slug, centerLat, centerLon, title, translations
        this.id = c.getInt(c.getColumnIndex("id"));
        this.slug = c.getString(c.getColumnIndex("slug"));
        this.centerLat = c.getFloat(c.getColumnIndex("centerLat"));
        this.centerLon = c.getFloat(c.getColumnIndex("centerLon"));
        String title = c.getString(c.getColumnIndex("title"));
        final String translations = c.getString(c.getColumnIndex("translations"));

        //choose transalated title, if available
        if (translations != null) {
            // Example: translations {"de":{"title":"Stadt"}} with default language de gives Stadt.
            // A missing language entry or a missing title key keeps the column title, and
            // malformed JSON is swallowed with the same result.
            String defaultLang = DatabaseHandler.get(TourGuidesApplication.getContext()).getDefaultLanguage();
            try {
                JSONObject obj = new JSONObject(translations).optJSONObject(defaultLang);
                if (obj != null) {
                    title = obj.optString(Category.JSON_KEY_TITLE, title);
                }
            } catch (Exception e) {}
        }

        this.title = title;
    }
}
