package com.pelmerel.robocarpoli;

/**
 * Holds the menu ids of the bottom bar in display order.
 */
public final class BottomNavigation {
    public static final BottomNavigation INSTANCE = new BottomNavigation();
    public static final Integer[] items = {Integer.valueOf(R.id.action_home), Integer.valueOf(R.id.action_search), Integer.valueOf(R.id.action_downloads), Integer.valueOf(R.id.action_shop)};

    private BottomNavigation() {
    }

    /**
     * Returns the shared array itself, so callers must not modify it.
     */
    public final Integer[] getItems() {
        return items;
    }
}
