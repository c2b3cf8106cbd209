/*
 * Binds the rows of a database Cursor to RowEntry views, turning each row into an Entry through
 * the shared DataManager. It overrides swapCursor, changeCursor and getItemId so the row-id column
 * is found by the name id rather than the _id column the support CursorAdapter looks for. The
 * constructor gives the base class a null cursor and then installs the real one through the
 * overridden swapCursor. That override moves the base class's content and data-set observers
 * between cursors and notifies the list.
 */
package com.dravetro.travelguide.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dravetro.travelguide.DataManager;
import com.dravetro.travelguide.Entry;
import com.dravetro.travelguide.RowEntry;

/**
 * A {@link CursorAdapter} that wraps around each {@link Entry} and displays
 * entries into a ListView.
 */
public abstract class CursorEntriesAdapter extends CursorAdapter {

    final DataManager dataManager;
    private boolean isEvent = false;


    /**
     * Constructs a new {@link CursorEntriesAdapter}.
     *
     * @param context The current context.
     */
    public CursorEntriesAdapter(Context context, Cursor c) throws Exception {

        super(context, null, true /* autoRequery */);

        // Goes through the override below, so a cursor without an id column throws here, which the
        // constructor's throws clause lets out.
        swapCursor(c);

        dataManager = DataManager.get(context);

        // Reads the id column with getColumnIndex, which yields -1 rather than throwing when the
        // column is absent; a null cursor gives -1.
        mRowIDColumn  =  (c != null) ?
                c.getColumnIndex("id") : -1;
    }


    @Override
    public android.database.Cursor swapCursor(android.database.Cursor newCursor) {

        // Swapping in the cursor already held changes nothing and returns null, not that cursor.
        if (newCursor == mCursor) {
            return null;
        }

        Cursor oldCursor = mCursor;

        // Observers are removed from the old cursor so it stops notifying this adapter; the old
        // cursor is returned without being closed.
        if (oldCursor != null) {

            if (mChangeObserver != null) {
                oldCursor.unregisterContentObserver(mChangeObserver);
            }

            if (mDataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(mDataSetObserver);
            }
        }

        mCursor = newCursor;

        if (newCursor != null) {

            if (mChangeObserver != null) {
                newCursor.registerContentObserver(mChangeObserver);
            }

            if (mDataSetObserver != null) {
                newCursor.registerDataSetObserver(mDataSetObserver);
            }

            // Throws IllegalArgumentException if the column is missing, at which point mCursor and
            // the observers already point at the new cursor.
            mRowIDColumn  =  newCursor.getColumnIndexOrThrow("id");
            mDataValid    =  true;

            notifyDataSetChanged();

        } else {

            // With no cursor the data is marked invalid, so getItemId returns 0 and the list is
            // told its data is gone.
            mRowIDColumn = -1;
            mDataValid   = false;

            notifyDataSetInvalidated();
        }

        return oldCursor;
    }


    public void changeCursor(android.database.Cursor newCursor){
        // The base changeCursor calls swapCursor, which resolves to the override, and then closes
        // the old cursor.
        super.changeCursor(newCursor);
        mRowIDColumn = (newCursor != null) ?
                newCursor.getColumnIndex("id") : -1;
    }


    public long getItemId(int position) {

        if (mDataValid && mCursor != null) {

            // Looked up on every call so the index always matches the current cursor.
            mRowIDColumn = (mCursor != null) ?
                    mCursor.getColumnIndex("id") : -1;

            // A position past the end, or an invalid or absent cursor, gives id 0.
            if (mCursor.moveToPosition(position)) {
                return mCursor.getLong(mRowIDColumn);
            } else {
                return 0;
            }

        } else {
            return 0;
        }
    }


    public abstract Context getContext();


    @Override
    public View newView(Context context, android.database.Cursor cursor, ViewGroup parent) {
        return new RowEntry(context);
    }


    @Override
    public void bindView(View view, Context context, android.database.Cursor cursor) {

        try {
            // Any failure building or showing the Entry is printed, and the row keeps whatever it
            // displayed before.
            Entry item = new Entry(cursor, dataManager, true);
            ((RowEntry)view).setModel(item, isEvent, dataManager);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
