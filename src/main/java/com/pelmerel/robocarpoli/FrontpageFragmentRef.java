/*
 * Pairs a FrontpageFragment with an int kind in two final public fields and defines no behaviour
 * of its own.
 */
package com.pelmerel.robocarpoli;

public final class FrontpageFragmentRef {
    public final int kind;
    public final FrontpageFragment fragment;

    public FrontpageFragmentRef(FrontpageFragment frontpageFragment, int i) {
        this.kind = i;
        this.fragment = frontpageFragment;
    }
}
