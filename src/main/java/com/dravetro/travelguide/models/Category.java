/*
 * Holds the JSON key names for category records (category_id, id, priority, code, title,
 * translations); Guide reads JSON_KEY_TITLE when picking translated titles.
 */
package com.dravetro.travelguide.models;

/**
 * Model for category item
 */

public class Category {
    static public final String JSON_KEY_CATEGORY_ID = "category_id";
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_PRIORITY = "priority";
    public static final String JSON_KEY_CODE = "code";
    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_TRANSLATIONS = "translations";
}
