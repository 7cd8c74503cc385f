/*
 * Holds the four bottom navigation menu item ids, in a fixed order, as one shared array reached
 * through a single instance.
 */
package com.pelmerel.robocarpoli;

public final class BottomNavigation {
    public static final BottomNavigation INSTANCE = new BottomNavigation();
    public static final Integer[] items = {R.id.action_home, R.id.action_search, R.id.action_downloads, R.id.action_shop};

    private BottomNavigation() {
    }

    public final Integer[] getItems() {
        return items;
    }
}
