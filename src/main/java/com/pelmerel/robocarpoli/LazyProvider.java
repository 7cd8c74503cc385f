/*
 * Zero-argument Kotlin function that produces a value from a stored object. Kind 0 calls
 * MainActivity's static handler, and any other kind reads the language from a
 * VideoDetailsFragment, so the source must match its kind.
 */
package com.pelmerel.robocarpoli;

public final class LazyProvider implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object source;

    public LazyProvider(int i, Object obj) {
        this.kind = i;
        this.source = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return MainActivity.onClosureChanged((MainActivity) this.source);
            default:
                return ((VideoDetailsFragment) this.source).getLanguage();
        }
    }
}
