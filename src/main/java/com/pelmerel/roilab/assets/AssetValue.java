/*
 * Immutable holder for a single int, kept as its own type.
 */
package com.pelmerel.roilab.assets;

public final class AssetValue {
    public final int value;

    public AssetValue(int i) {
        this.value = i;
    }
}
