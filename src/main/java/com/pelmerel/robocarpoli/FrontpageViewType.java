/*
 * Kinds of front-page row. getEntries returns the constants as a list built once, when the enum is
 * initialised.
 */
package com.pelmerel.robocarpoli;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum FrontpageViewType {
    Season,
    Event;
    
    private static final EnumEntries<FrontpageViewType> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<FrontpageViewType> getEntries() {
        return $ENTRIES;
    }
}
