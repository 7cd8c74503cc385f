/*
 * Builds download keys of the form videoKey:language and splits them back into a pair.
 */
package com.pelmerel.roilab.assets;


import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;



import kotlin.text.StringsKt;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DownloadKey {

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    public static Pair<String, String> destruct(String downloadKey) {
        return Companion.destruct(downloadKey);
    }

    public static String make(String videoKey, String language) {
        return Companion.make(videoKey, language);
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        public final Pair<String, String> destruct(String downloadKey) {
            Intrinsics.checkNotNullParameter(downloadKey, "downloadKey");
            // Splits on every colon with no limit, so only a string with exactly one colon gives a
            // pair: "abc:en" gives (abc, en), while "abc" or "a:b:en" give null. A video key that
            // holds a colon therefore cannot be split back. Empty parts are kept, so ":en" gives
            // an empty video key.
            List split = StringsKt.split(downloadKey, new String[]{":"}, false, 0);
            if (split.size() == 2) {
                return new Pair(split.get(0), split.get(1));
            }
            return null;
        }

        public final String make(String videoKey, String language) {
            Intrinsics.checkNotNullParameter(videoKey, "videoKey");
            Intrinsics.checkNotNullParameter(language, "language");
            return videoKey + ':' + language;
        }
    }
}
