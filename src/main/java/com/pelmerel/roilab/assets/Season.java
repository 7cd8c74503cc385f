/*
 * Holds one season's data: its key, episode count, release date, type, language codes and a pinned
 * value. The Companion derives display text and an image from a key alone. Title and description
 * are I18N string lookups of the key with a "_title" or "_desc" suffix, and the image is a
 * drawable resource looked up by the key as its name. The static methods forward to the Companion
 * so callers need no instance, and the instance methods pass in this season's own key.
 */
package com.pelmerel.roilab.assets;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDateTime;

public final class Season {
    /**
     * Shared holder of the key-based lookups; the static methods and the instance methods both
     * call it.
     */
    public static final Companion Companion = new Companion(null);

    public static String getTitle(String key) {
        return Companion.getTitle(key);
    }

    public static String getDescription(String key) {
        return Companion.getDescription(key);
    }

    public static int getImageId(Context context, String key) {
        return Companion.getImageId(context, key);
    }

    private int episodes;
    private String key;
    private List<String> languages;
    /**
     * Seasons.sort orders higher pinned values first, so this field takes precedence over type and
     * release date.
     */
    private int pinned;
    private LocalDateTime releaseDate;
    private SeasonType type;

    /**
     * A null key, releaseDate, type or languages makes the Intrinsics checks throw, while episodes
     * and pinned may be any int.
     */
    public Season(String key, int episodes, LocalDateTime releaseDate, SeasonType type, List<String> languages, int pinned) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(releaseDate, "releaseDate");
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(languages, "languages");
        this.key = key;
        this.episodes = episodes;
        this.releaseDate = releaseDate;
        this.type = type;
        // Stores the caller's list itself, so later changes to that list show up in getLanguages
        // and in the localized views.
        this.languages = languages;
        this.pinned = pinned;
    }

    public final int getEpisodes() {
        return this.episodes;
    }

    public final int getImageId(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return Companion.getImageId(context, this.key);
    }

    public final String getKey() {
        return this.key;
    }

    public final List<String> getLanguages() {
        return this.languages;
    }

    /**
     * Looks up each language code in the I18N strings and returns the results in the same order
     * and count as languages, with the capacity sized from that list.
     */
    public final List<String> getLocalizedLanguages() {
        List<String> languages = this.languages;
        ArrayList<String> localized = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(languages, 10));
        for (String language : languages) {
            localized.add(I18N.Companion.getStrings().get(language));
        }
        return localized;
    }

    /**
     * Joins with ", " and no prefix or postfix. A limit of -1 means no truncation, so "..." never
     * appears; two localized names A and B give "A, B".
     */
    public final String getLocalizedLanguagesJoined() {
        return CollectionsKt.joinToString(this.getLocalizedLanguages(), ", ", "", "", -1, "...", null);
    }

    public final int getPinned() {
        return this.pinned;
    }

    public final LocalDateTime getReleaseDate() {
        return this.releaseDate;
    }

    public final String getTitle() {
        return Companion.getTitle(this.key);
    }

    public final SeasonType getType() {
        return this.type;
    }

    public final void setEpisodes(int episodes) {
        this.episodes = episodes;
    }

    /**
     * Each setter below rejects null for its reference type through the "<set-?>" check.
     */
    public final void setKey(String key) {
        Intrinsics.checkParameterIsNotNull(key, "<set-?>");
        this.key = key;
    }

    public final void setLanguages(List<String> languages) {
        Intrinsics.checkParameterIsNotNull(languages, "<set-?>");
        this.languages = languages;
    }

    public final void setPinned(int pinned) {
        this.pinned = pinned;
    }

    public final void setReleaseDate(LocalDateTime releaseDate) {
        Intrinsics.checkParameterIsNotNull(releaseDate, "<set-?>");
        this.releaseDate = releaseDate;
    }

    public final void setType(SeasonType type) {
        Intrinsics.checkParameterIsNotNull(type, "<set-?>");
        this.type = type;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        /**
         * The description string key is this key plus "_desc", so "season1" looks up
         * "season1_desc".
         */
        public final String getDescription(String key) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            return I18N.Companion.getStrings().get(key.concat("_desc"));
        }

        /**
         * Resolves a drawable whose resource name equals the key in the app's own package;
         * getIdentifier returns 0 when no such drawable exists.
         */
        public final int getImageId(Context context, String key) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(key, "key");
            return context.getResources().getIdentifier(key, "drawable", context.getPackageName());
        }

        /**
         * The title string key is this key plus "_title", so "season1" looks up "season1_title".
         */
        public final String getTitle(String key) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            return I18N.Companion.getStrings().get(key.concat("_title"));
        }
    }
}
