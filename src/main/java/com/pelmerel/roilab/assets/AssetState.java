package com.pelmerel.roilab.assets;

import J3.EnumEntries;

import h4.d_2;

public enum AssetState {
    NOT_INITIALIZED(0),
    UPDATING(1),
    UPDATED(2),
    FAILED(3);

    private static final EnumEntries $ENTRIES = d_2.k(values());
    private final int value;

    AssetState(int i) {
        this.value = i;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final int getValue() {
        return this.value;
    }
}
