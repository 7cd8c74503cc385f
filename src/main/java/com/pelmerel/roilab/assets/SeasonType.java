package com.pelmerel.roilab.assets;

import support.EnumUtils;

import enums.EntryList;

/**
 * Value sets the sort rank, so REGULAR (0) comes before SPINOFF (1) in ascending order.
 */
public enum SeasonType {
    REGULAR(0),
    SPINOFF(1);

    private static final EntryList entries = EnumUtils.entriesOf(values());
    private final int value;

    SeasonType(int value) {
        this.value = value;
    }

    public static EntryList getEntries() {
        return entries;
    }

    public final int getValue() {
        return value;
    }
}
