package com.pelmerel.robocarpoli;

import h4.d_2;

import J3.a_2;

public enum FrontpageViewType {
    Season,
    Event;
    
    private static final a_2 $ENTRIES;

    static {
        // Entry list built once from values(), in declaration order: Season, then Event.
        $ENTRIES = d_2.k(values());
    }

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
