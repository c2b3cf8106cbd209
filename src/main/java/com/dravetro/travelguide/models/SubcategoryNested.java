/*
 * Holds a subcategory's own id, its parent subcategoryId and a title, plus the JSON key names for
 * such records. toString returns the title, so anything that renders it through toString shows the
 * title.
 */
package com.dravetro.travelguide.models;

/**
 * Nested subcategory model object
 */

public class SubcategoryNested {

    public static final String JSON_KEY_SUBCATEGORY_ID = "subcategory_id";
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_PRIORITY = "priority";
    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_TRANSLATIONS = "translations";
    private final int id, subcategoryId;
    private final String title;

    public SubcategoryNested(int subcategoryId, int id, String title) {
        this.id = id;
        this.title = title;
        this.subcategoryId = subcategoryId;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Builds a title-only entry with both ids set to -1.
     */
    static public SubcategoryNested mock(String title) {
        return new SubcategoryNested(-1, -1, title);
    }
}
