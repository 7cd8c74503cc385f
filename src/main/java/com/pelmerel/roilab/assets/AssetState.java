/*
 * Lists the lifecycle states of an asset, each paired with a fixed integer from 0 to 3 in
 * declaration order and read through getValue.
 */
package com.pelmerel.roilab.assets;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum AssetState {
    NOT_INITIALIZED(0),
    UPDATING(1),
    UPDATED(2),
    FAILED(3);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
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
