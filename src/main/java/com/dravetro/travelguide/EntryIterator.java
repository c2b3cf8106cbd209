/*
 * Walks the rows of a database cursor and turns each row into an Entry, setting its category and
 * root category ids when these were given. next reads rows in order through get, which moves the
 * cursor and builds the Entry. After the last row, next closes the cursor, so the iterator allows
 * only one pass. close ends a pass early.
 */
package com.dravetro.travelguide;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Iterator;

public class EntryIterator implements Iterator<Entry> {

    @NonNull
    private final DataManager dataManager;
    @Nullable
    private final Integer categoryId;
    @Nullable
    private final Integer rootCategoryId;
    @NonNull
    private final Cursor c;
    /**
     * Position of the next row that next will read; it only grows.
     */
    private int current = 0;

    public EntryIterator(@NonNull Cursor c, @Nullable Integer rootCategoryId, @Nullable Integer categoryId,
                         @NonNull DataManager dataManager) {
        this.c = c;
        this.rootCategoryId = rootCategoryId;
        this.categoryId = categoryId;
        this.dataManager = dataManager;
        if (this.c != null) {
            this.c.moveToFirst();
        }
    }

    /**
     * Random access that leaves current unchanged; it returns null when location is at or past the
     * row count.
     */
    public Entry get(int location) {
        if (this.c != null && this.c.getCount() > location) {
            this.c.moveToPosition(location);
            Entry entry = new Entry(this.c, this.dataManager);
            if (this.categoryId != null) {
                entry.setCategoryId(this.categoryId);
            }
            if (this.rootCategoryId != null) {
                entry.setRootCategoryId(this.rootCategoryId);
            }
            return entry;
        }
        return null;
    }

    public int count() {
        return this.c.getCount();
    }

    @Override
    public boolean hasNext() {
        // For a 3-row cursor this is true while current is 0, 1 and 2; the third next closes the
        // cursor, after which isClosed makes it false.
        return this.c != null && !this.c.isClosed() && this.count() > current;
    }

    @Override
    public Entry next() {
        if (this.c != null && !this.c.isClosed() && this.count() > current) {
            Entry entry = get(current++);
            // release the cursor once the last entry has been read
            if (this.count() == current) {
                this.c.close();
            }
            return entry;
        }
        // Past the end, or on a closed cursor, null is returned instead of an exception being
        // thrown.
        return null;
    }

    /**
     * Does nothing, so removing through the iterator leaves the rows as they are.
     */
    @Override
    public void remove() {
        // Not allowed
    }

    public void close() {
        if (this.c != null) {
            this.c.close();
        }
    }
}
