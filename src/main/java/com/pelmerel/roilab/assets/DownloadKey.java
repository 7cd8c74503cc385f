package com.pelmerel.roilab.assets;

import E3.g_2;

import Q3.DefaultConstructorMarker;
import Q3.Intrinsics;

import T3.IntProgression;
import T3.IntRange;

import V3.d_2;
import V3.j_2;

import W3.b_2;
import W3.m;
import W3.n_2;

import D3.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DownloadKey {

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * Splits on ':' and returns the two parts only when there is exactly one separator;
         * otherwise null, so keys made with a ':' in the video key or language cannot be split
         * back.
         */
        public final Pair destruct(String downloadKey) {
            Intrinsics.checkNotNullParameter(downloadKey, "downloadKey");
            String[] delimiters = {":"};
            String delimiter = delimiters[0];
            List list;
            // The delimiter is the fixed ":", so this branch is never taken.
            if (delimiter.length() == 0) {
                List delimiterList = g_2.V(delimiters);
                d_2 ranges = new d_2(downloadKey, new m(1, delimiterList));
                j_2 rangeIterable = new j_2(0, ranges);
                ArrayList parts = new ArrayList<>(E3.j_2.e0(rangeIterable));
                list = parts;
                Iterator it = rangeIterable.iterator();
                while (true) {
                    b_2 rangeIterator = (b_2) it;
                    if (!rangeIterator.hasNext()) {
                        break;
                    }
                    IntProgression range = (IntRange) rangeIterator.next();
                    int end = range.d + 1;
                    parts.add(downloadKey.subSequence(range.c, end).toString());
                }
            } else {
                list = n_2.m0(downloadKey, delimiter);
            }
            List split = list;
            if (split.size() == 2) {
                return new Pair(split.get(0), split.get(1));
            }
            return null;
        }

        /**
         * Joins as "videoKey:language", the form destruct expects.
         */
        public final String make(String videoKey, String language) {
            Intrinsics.checkNotNullParameter(videoKey, "videoKey");
            Intrinsics.checkNotNullParameter(language, "language");
            return videoKey + ':' + language;
        }
    }
}
