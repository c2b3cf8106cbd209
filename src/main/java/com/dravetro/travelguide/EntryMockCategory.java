/*
 * Entry subclass that can only be created through mockCategory, from a name and three ids. Its
 * ordering puts items without a positive nested subcategory id first, then items without a
 * positive category id, and sorts the rest by title, ignoring case.
 */
package com.dravetro.travelguide;

import android.support.annotation.NonNull;

public class EntryMockCategory extends Entry {

    private EntryMockCategory(@NonNull String name, int rootCategoryId, int categoryId, int nestedSubcategoryId) {
        super(name, rootCategoryId, categoryId, nestedSubcategoryId);
    }

    public static EntryMockCategory mockCategory(@NonNull String name, int rootCategoryId, int categoryId,
                                                 int nestedSubcategoryId) {
        return new EntryMockCategory(name, rootCategoryId, categoryId, nestedSubcategoryId);
    }

    /**
     * For example, this with nested id 0 against another with nested id 5 gives -1. When both
     * nested ids and both category ids are positive, the titles decide.
     */
    public int compareToAnother(EntryMockCategory another) {
        if (another.getNestedSubcategoryId() > 0 && this.getNestedSubcategoryId() <= 0)
            return -1;
        if (another.getNestedSubcategoryId() <= 0 && this.getNestedSubcategoryId() > 0)
            return 1;
        if (another.getCategoryId() > 0 && this.getCategoryId() <= 0)
            return -1;
        if (another.getCategoryId() <= 0 && this.getCategoryId() > 0)
            return 1;
        return this.getTitle().compareToIgnoreCase(another.getTitle());
    }

}
