package com.dravetro.travelguide.models;

/**
 * Root category shown as a tile on the home grid. Two root categories are equal when their ids
 * are, whatever their names.
 */
public class RootCategory {

    private final int id;
    private final String name;

    public RootCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared. Two categories with different names but the same id are equal.
        return o instanceof RootCategory && ((RootCategory) o).id == id;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, so sets and maps collapse categories by id.
        return id;
    }

    /**
     * Returns the name so adapters that call toString show the readable label.
     */
    @Override
    public String toString() {
        return name;
    }
}
