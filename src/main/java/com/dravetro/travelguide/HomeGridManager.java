/*
 * Builds the home screen's grid of root category buttons and hides the map filter buttons of
 * categories that have no entries. layout asks the DataManager for every root category id, keeps
 * those with entries, and copies them into one static list that the grid's adapter reads. The grid
 * gets 3 or 4 columns based on the kept count. The first call creates an adapter that inflates
 * square image buttons; each dims when pressed and passes its id to the ShowCategoryHandler. Later
 * calls only tell the existing adapter to refresh. Calls are serialized on the class lock, and
 * view changes are posted to the views' threads.
 */
package com.dravetro.travelguide;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dravetro.travelguide.models.RootCategory;

import java.util.ArrayList;
import java.util.List;

public abstract class HomeGridManager {

    /**
     * Receives the root category id of the tapped grid button; each button's click listener calls
     * it.
     */
    public interface ShowCategoryHandler {
        void showCategory(int rootCategoryId);
    }

    /**
     * Static, and shared by every layout call and by the adapter created below, which reads it
     * directly. It is refilled in place with clear and addAll, so an adapter already attached
     * keeps the same list object.
     */
    private static final ArrayList<RootCategory> rootCategoriesToKeep = new ArrayList<>();

    public static void layout(@NonNull final Activity activity, @NonNull final ShowCategoryHandler handler,
                              @NonNull final DataManager dataManager, @NonNull final GridView main_menu_grid,
                              @NonNull final ViewGroup mapFilters) {
        // Only one at time
        synchronized (HomeGridManager.class) {
            // find categories to keep
            List<RootCategory> newRootCategoriesToKeep = new ArrayList<>();
            // A root category is kept only when the data manager reports entries for it; its
            // display title also comes from the data manager.
            int[] rootCategoryIds = dataManager.getRootCategoryIds();
            for (int rootCategoryId : rootCategoryIds) {
                if (dataManager.hasEntriesForRootCategoryId(rootCategoryId)) {
                    String name = dataManager.getCategoryTitle(activity, rootCategoryId);
                    newRootCategoriesToKeep.add(new RootCategory(rootCategoryId, name));
                }
            }
            // The new list is built first and copied in afterwards, so the shared list is emptied
            // only just before it is refilled.
            rootCategoriesToKeep.clear();
            rootCategoriesToKeep.addAll(newRootCategoriesToKeep);

            // layout grid
            int howManyCols = rootCategoriesToKeep.size() <= 12 ? 3 : 4;
            // Up to 12 kept categories use 3 columns and 13 or more use 4; for example, 12 gives 3
            // and 13 gives 4.
            main_menu_grid.setNumColumns(howManyCols);
            // isInstance is false for a null adapter, so the first call builds and attaches a new
            // adapter. Later calls only post notifyDataSetChanged to the grid's thread, so the
            // grid redraws from the refilled list.
            if (ArrayAdapter.class.isInstance(main_menu_grid.getAdapter())) {
                main_menu_grid.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ArrayAdapter) main_menu_grid.getAdapter()).notifyDataSetChanged();
                    }
                });
            } else {
                ArrayAdapter<RootCategory> rootCategoriesAdapter =
                        new ArrayAdapter<RootCategory>(activity, R.layout.home_grid_item, rootCategoriesToKeep) {
                            // These overrides read the static list directly, so the count, items
                            // and ids always follow its current contents.
                            @Override
                            public int getCount() {
                                return rootCategoriesToKeep.size();
                            }

                            @Override
                            public RootCategory getItem(int position) {
                                return rootCategoriesToKeep.get(position);
                            }

                            @Override
                            public long getItemId(int position) {
                                // The item id is the root category id; getView casts it back to
                                // int to pick the icon and to pass to the handler.
                                return rootCategoriesToKeep.get(position).getId();
                            }

                            @Override
                            public View getView(int position, View convertView, final ViewGroup parent) {
                                View v = convertView;
                                // Only a CustomButton convertView is reused. A null or other view
                                // is replaced by a freshly inflated home_grid_item, which the cast
                                // below requires to be an ImageView.
                                if (v == null || !CustomButton.class.isInstance(v)) {
                                    v = View.inflate(getContext(), R.layout.home_grid_item, null);
                                }
                                ImageView btn = (ImageView) v;
                                final int rootCatId = (int) getItemId(position);
                                btn.setImageDrawable(CategoryManager.getRootCategoryIcon(rootCatId));
                                btn.setClickable(true);
                                // Dims the icon while pressed in the same way as CustomButton.
                                // Returning false leaves the event unconsumed, so the click
                                // listener still fires.
                                btn.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent event) {
                                        switch (event.getActionMasked()) {
                                            case MotionEvent.ACTION_DOWN:
                                                ((ImageView) view).setColorFilter(Color.argb(150, 155, 155, 155), PorterDuff.Mode.DST_IN);
                                                break;
                                            case MotionEvent.ACTION_CANCEL:
                                            case MotionEvent.ACTION_HOVER_EXIT:
                                            case MotionEvent.ACTION_UP:
                                                ((ImageView) view).setColorFilter(null);
                                                break;
                                        }
                                        return false;
                                    }
                                });
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        handler.showCategory(rootCatId);
                                    }
                                });
                                // The side is the grid width divided by 3.1 and rounded up, and it
                                // is used for both width and height. For example, a 1080-pixel
                                // grid gives ceil(348.39) = 349. Before the grid is laid out,
                                // getWidth is 0, so the side is 0.
                                int width = (int) Math.ceil(main_menu_grid.getWidth() / 3.1d);
                                v.setLayoutParams(new AbsListView.LayoutParams(width, width));
                                return v;
                            }
                        };

                main_menu_grid.setAdapter(rootCategoriesAdapter);
            }

            // Each map filter button whose category was not kept is hidden, with the change posted
            // to the view's thread; nothing here sets a filter visible again.
            for (final int id : MainActivity.map_filter_res_ids) {
                int categoryId = MainActivity.getCategoryIdByMapFilterBtnId(id);
                // The list holds RootCategory objects, matched by RootCategory.equals on the id.
                if (!rootCategoriesToKeep.contains(new RootCategory(categoryId, null))) {
                    mapFilters.post(new Runnable() {
                        @Override
                        public void run() {
                            mapFilters.findViewById(id).setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

}
