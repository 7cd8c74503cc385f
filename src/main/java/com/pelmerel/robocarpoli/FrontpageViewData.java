/*
 * Immutable pair describing one front-page row: its kind and the event or season key it refers to.
 * The constructor throws if type or key is null.
 */
package com.pelmerel.robocarpoli;

public final class FrontpageViewData {
    private final String key;
    private final FrontpageViewType type;

    public FrontpageViewData(FrontpageViewType type, String key) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(type, "type");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
        this.type = type;
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }

    public final FrontpageViewType getType() {
        return this.type;
    }
}
