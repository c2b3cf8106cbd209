/*
 * Holds one banner's data, read either from a database cursor row or from a JSON object, and
 * exposes it through getters. BannerCategory holds one category link from the JSON categories
 * array. UI pairs a banner, which may be null, with the drawable to show and a flag marking that
 * pairing as a fallback.
 */
package com.dravetro.travelguide;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Banner {
    private final int id;
    private final int categoryId;
    private final int entryId;
    private final boolean isShownEverywhere;
    private final boolean isAllCategories;
    private final ArrayList<BannerCategory> categories = new ArrayList<>();
    private final String linkUrl;
    private final String imageUrl;
    private final String listImageUrl;
    private final String title;

    /**
     * Reads each field from the named column of the cursor's current row, so the cursor must
     * already be positioned on a row. The categories list is not filled here and stays empty. Each
     * flag is true only when its column holds exactly 1, so 0 and 2 both give false.
     */
    public Banner(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
        entryId = cursor.getInt(cursor.getColumnIndex("entry_id"));
        linkUrl = cursor.getString(cursor.getColumnIndex("link_url"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        listImageUrl = cursor.getString(cursor.getColumnIndex("list_image_url"));
        isShownEverywhere = cursor.getInt(cursor.getColumnIndex("is_shown_everywhere")) == 1;
        isAllCategories = cursor.getInt(cursor.getColumnIndex("is_all_categories")) == 1;
    }

    /**
     * id, category_id, title, image_url and list_image_url are required, and if one is missing the
     * JSONObject getter throws. A missing entry_id gives -1, a missing link_url gives an empty
     * string, and missing flags count as 0, which makes them false.
     */
    public Banner(JSONObject json) throws Exception {
        id = json.getInt("id");
        categoryId = json.getInt("category_id");
        entryId = json.optInt("entry_id", -1);
        linkUrl = json.optString("link_url", "");
        title = json.getString("title");
        imageUrl = json.getString("image_url");
        listImageUrl = json.getString("list_image_url");
        isShownEverywhere = json.optInt("is_shown_everywhere", 0) == 1;
        isAllCategories = json.optInt("is_all_categories", 0) == 1;

        // optJSONArray returns null when categories is absent or not an array, which leaves the
        // list empty. An element that is not an object, or that lacks banner_id or category_id,
        // throws and aborts the whole banner.
        JSONArray jsonArray = json.optJSONArray("categories");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonCategory = jsonArray.getJSONObject(i);
                categories.add(new BannerCategory(jsonCategory));
            }
        }
    }


    public int getId() {
        return id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getEntryId() {
        return entryId;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getListImageUrl() {
        return listImageUrl;
    }

    public boolean isShownEverywhere() {
        return isShownEverywhere;
    }

    public boolean isAllCategories() {
        return isAllCategories;
    }

    /**
     * Returns the internal list itself, so changes made by a caller affect this banner.
     */
    public ArrayList<BannerCategory> getCategories() {
        return categories;
    }

    /**
     * The drawable is required even when the banner is null.
     */
    public static final class UI {
        private final Banner banner;
        private final Drawable drawable;
        private final boolean isFallback;

        public UI(@Nullable Banner banner, @NonNull Drawable drawable, boolean isFallback) {
            this.banner = banner;
            this.drawable = drawable;
            this.isFallback = isFallback;
        }

        public boolean isFallback() {
            return isFallback;
        }

        public Banner getBanner() {
            return banner;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    /**
     * A missing subcategory_id gives a subcategory of -1.
     */
    public static class BannerCategory {
        private final int bannerId;
        private final int categoryId;
        private final int subcategoryId;

        public BannerCategory(JSONObject json) throws Exception {
            bannerId = json.getInt("banner_id");
            categoryId = json.getInt("category_id");
            subcategoryId = json.optInt("subcategory_id", -1);
        }

        public int getBannerId() {
            return bannerId;
        }

        public int getCategoryId() {
            return categoryId;
        }

        public int getSubcategoryId() {
            return subcategoryId;
        }
    }
}
