/*
 * Lists the preference keys. Each constant carries a snake_case raw string, read through
 * getRawValue, and getEntries exposes the constants as Kotlin enum entries.
 */
package com.pelmerel.roilab.assets;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PreferenceKey {
    PlaybackCount("playback_count"),
    VideoLanguage("video_language"),
    DownloadWifiOnly("download_wifi_only"),
    TermsAgreed("terms_agreed"),
    ReviewRequested("review_requested");

    private final String rawValue;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    private PreferenceKey(String rawValue) {
        this.rawValue = rawValue;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getRawValue() {
        return this.rawValue;
    }
}
