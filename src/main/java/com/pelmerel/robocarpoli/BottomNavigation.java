package com.pelmerel.robocarpoli;

/**
 * Holds the menu ids of the bottom bar in display order.
 */
public final class BottomNavigation {
    public static final BottomNavigation INSTANCE = new BottomNavigation();
    private static final Integer[] items = {Integer.valueOf(ResourceIds.id.action_home), Integer.valueOf(ResourceIds.id.action_search), Integer.valueOf(ResourceIds.id.action_downloads), Integer.valueOf(ResourceIds.id.action_shop)};

    private BottomNavigation() {
    }

    /**
     * Returns the shared array itself, so callers must not modify it.
     */
    public final Integer[] getItems() {
        return items;
    }
}
