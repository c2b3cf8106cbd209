/*
 * Holds the JSON key names for subcategory records, the same set as for categories but without a
 * code key.
 */
package com.dravetro.travelguide.models;

/**
 * Subcategory model object
 */

public class Subcategory {
    public static final String JSON_KEY_SUBCATEGORY_ID = "subcategory_id";
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_PRIORITY = "priority";
    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_TRANSLATIONS = "translations";

}
