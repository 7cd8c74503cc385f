/*
 * Immutable single-int wrapper, a separate type from AssetValue with the same shape.
 */
package com.pelmerel.roilab.assets;

public final class AssetSlot {
    public final int value;

    public AssetSlot(int i) {
        this.value = i;
    }
}
