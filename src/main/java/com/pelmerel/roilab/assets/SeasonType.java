/*
 * Two season kinds whose int values Seasons.sort compares, so within equal pinned values REGULAR
 * (0) precedes SPINOFF (1).
 */
package com.pelmerel.roilab.assets;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum SeasonType {
    REGULAR(0),
    SPINOFF(1);

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    private final int value;

    SeasonType(int value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    public final int getValue() {
        return value;
    }
}
