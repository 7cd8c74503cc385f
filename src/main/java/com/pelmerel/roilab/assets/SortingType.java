/*
 * Two sort keys, each carrying a fixed int value (Series 0, ReleaseDate 1), plus an entries list
 * built once from values().
 */
package com.pelmerel.roilab.assets;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum SortingType {
    Series(0),
    ReleaseDate(1);

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    /**
     * Set per constant in the constructor, so unlike ordinal() it stays the same if constants are
     * reordered.
     */
    private final int value;

    SortingType(int i) {
        this.value = i;
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    public final int getValue() {
        return value;
    }
}
