/*
 * Wraps an event asset as a display model by copying its fields and reading styling codes embedded
 * in its description. The constructor runs compileCodes, which fills the option map from
 * [tag=value] codes and keeps the description with those codes removed for getDesc. Colors are
 * stored as Integer values and the hide-date flag as Boolean.
 */
package com.pelmerel.roilab.assets;

import kotlin.text.MatchResult;

import kotlin.text.Regex;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.Iterator;


import android.graphics.Color;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.threeten.bp.ZonedDateTime;

public final class Event {

    private static final String TAG = "Event";
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Tag names allowed in description codes. The pattern matches them case-sensitively, so
     * "[TextColor=...]" stays in the text.
     */
    private static final List<String> supportTags = CollectionsKt.listOf(new String[]{"bg", "fg", "textColor", "titleColor", "title", "background", "date", "dateColor", "hideDate"});
    private EnumMap<Option, Object> options;
    private final String key;
    private final String title;
    private final String imageUrl;
    private final ZonedDateTime startDate;
    private final ZonedDateTime endDate;
    private final String language;
    private final String targetUrl;
    /**
     * Starts as the raw description and is replaced by the stripped text once compileCodes
     * finishes.
     */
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
        // Joins the tags into an alternation with no limit, giving a pattern
        // \[(bg|fg|...)=([^]]+)] in which group 1 is the tag and group 2 is one or more characters
        // up to the next ].
        String tags = CollectionsKt.joinToString(supportTags, "|", "", "", -1, "...", null);
        Regex regex = new Regex("\\[(" + tags + ")=([^]]+)]");
        String input = this._desc;
        if (input.length() < 0) {
            throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + input.length());
        }
        Iterator<MatchResult> matches = regex.findAll(input, 0).iterator();

        while (matches.hasNext()) {
            MatchResult matchResult = matches.next();
            if (matchResult.getGroupValues().size() == 3) {
                // Lowercasing maps the camel-case tags onto the lowercase switch labels, so
                // textColor becomes textcolor.
                String key = matchResult.getGroupValues().get(1).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(key, "toLowerCase(...)");
                switch (key) {

                    case "date":
                    case "datecolor":
                        // Color.parseColor throws IllegalArgumentException for a value it cannot
                        // read, and the exception leaves the constructor. When a code repeats, the
                        // later value overwrites the earlier one.
                        this.options.put(Option.DateColor, Color.parseColor(matchResult.getGroupValues().get(2)));
                        break;
                    case "hidedate":
                        // Any value other than true, in any letter case, stores false.
                        this.options.put(Option.HideDate, Boolean.valueOf(matchResult.getGroupValues().get(2).toLowerCase(Locale.ROOT).equals("true")));
                        break;
                    case "fg":
                    case "textcolor":
                        this.options.put(Option.TextColor, Color.parseColor(matchResult.getGroupValues().get(2)));
                        break;
                    case "title":
                    case "titlecolor":
                        this.options.put(Option.TitleColor, Color.parseColor(matchResult.getGroupValues().get(2)));
                        break;
                    case "bg":
                    case "background":
                        this.options.put(Option.Background, Color.parseColor(matchResult.getGroupValues().get(2)));
                        break;
                }
            }
        }
        // Every matched code is removed and the text around it is kept. Example:
        // "[bg=#FF0000]Sale" stores Background as opaque red and leaves "Sale".
        strippedDesc = regex.replace(this._desc, "");
    }

    public final String getDesc() {
        return this.strippedDesc;
    }

    public final ZonedDateTime getEndDate() {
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

    public final ZonedDateTime getStartDate() {
        return this.startDate;
    }

    public final String getTargetUrl() {
        return this.targetUrl;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * Replaces the whole map built from the description, while getDesc still returns the text
     * stripped at construction.
     */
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

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }
}
