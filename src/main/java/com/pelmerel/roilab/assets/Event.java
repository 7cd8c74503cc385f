package com.pelmerel.roilab.assets;

import B3.c_2;

import E3.o_2;

import Q3.DefaultConstructorMarker;
import Q3.Intrinsics;
import Q3.m;

import V3.e_2;

import W3.d_2;

import android.graphics.Color;

import J3.EnumEntries;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import q4.s_2;

public final class Event {

    private static final String TAG = "Event";
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Tag names accepted inside square-bracket codes in the description.
     */
    private static final List<String> supportTags = E3.i_2.d0(new String[]{"bg", "fg", "textColor", "titleColor", "title", "background", "date", "dateColor", "hideDate"});
    private EnumMap<Option, Object> options;
    private final String key;
    private final String title;
    private final String imageUrl;
    private final s_2 startDate;
    private final s_2 endDate;
    private final String language;
    private final String targetUrl;
    private String strippedDesc;
    private final String _desc;

    public Event(EventAsset asset) {
        Intrinsics.checkNotNullParameter(asset, "asset");
        this.key = asset.getId();
        this.title = asset.getTitle();
        this.imageUrl = asset.getImage();
        this.startDate = asset.getStartDate();
        this.endDate = asset.getEndDate();
        this.language = asset.getLanguage();
        this.targetUrl = asset.getTargetUrl();
        this.options = new EnumMap<>(Option.class);
        this._desc = asset.getDesc();
        this.strippedDesc = asset.getDesc();
        compileCodes();
    }

    // Reads [tag=value] codes from the description into options and strips them from the shown text.
    private final void compileCodes() {
        String tags = E3.h_2.i0(supportTags, "|", null, 62);
        // Matches "[tag=value]" where value runs to the first ']'; e.g. "[bg=#FF0000]" gives tag
        // "bg" and value "#FF0000".
        m regex = new m("\\[(" + tags + ")=([^]]+)]");
        String input = this._desc;
        if (input.length() < 0) {
            throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + input.length());
        }
        c_2 firstMatch = new c_2(regex, 4, input);
        e_2 matches = new e_2(new o_2(firstMatch));

        while (matches.hasNext()) {
            W3.e_2 matchResult = (W3.e_2) matches.next();
            // Only matches with the whole match plus both groups are used.
            if (((E3.e_2) matchResult.a()).b() == 3) {
                String key = ((String) ((d_2) matchResult.a()).get(1)).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(key, "toLowerCase(...)");
                // Tag names are compared lower-cased, so "[BG=...]" and "[bg=...]" are the same; a
                // later code for the same option replaces an earlier one.
                switch (key) {

                    // "date" and "title" are colour aliases, not content.
                    case "date":
                    case "datecolor":
                        // Color.parseColor throws IllegalArgumentException on an unrecognised
                        // colour, which fails construction of the whole event.
                        this.options.put(Option.DateColor, Color.parseColor((String) ((d_2) matchResult.a()).get(2)));
                        break;
                    case "hidedate":
                        // Only "true", in any case, hides the date; any other value stores false.
                        this.options.put(Option.HideDate, Boolean.valueOf(((String) ((d_2) matchResult.a()).get(2)).toLowerCase(Locale.ROOT).equals("true")));
                        break;
                    case "fg":
                    case "textcolor":
                        this.options.put(Option.TextColor, Color.parseColor((String) ((d_2) matchResult.a()).get(2)));
                        break;
                    case "title":
                    case "titlecolor":
                        this.options.put(Option.TitleColor, Color.parseColor((String) ((d_2) matchResult.a()).get(2)));
                        break;
                    case "bg":
                    case "background":
                        this.options.put(Option.Background, Color.parseColor((String) ((d_2) matchResult.a()).get(2)));
                        break;
                }
            }
        }
        // All recognised codes are removed from the shown text, including ones whose value was not
        // used.
        strippedDesc = ((Pattern) regex.d).matcher(this._desc).replaceAll("");
    }

    public final String getDesc() {
        return this.strippedDesc;
    }

    public final s_2 getEndDate() {
        return this.endDate;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final EnumMap<Option, Object> getOptions() {
        return this.options;
    }

    public final s_2 getStartDate() {
        return this.startDate;
    }

    public final String getTargetUrl() {
        return this.targetUrl;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setOptions(EnumMap<Option, Object> enumMap) {
        Intrinsics.checkNotNullParameter(enumMap, "<set-?>");
        this.options = enumMap;
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        public final List<String> getSupportTags() {
            return Event.supportTags;
        }
    }

    public enum Option {
        TextColor,
        Background,
        TitleColor,
        DateColor,
        HideDate;

        private static final EnumEntries $ENTRIES = h4.d_2.k(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }
}
