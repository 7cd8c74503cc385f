package com.pelmerel.roilab.assets;

import h4.d_2;

public enum PreferenceKey {
    PlaybackCount("playback_count"),
    VideoLanguage("video_language"),
    DownloadWifiOnly("download_wifi_only"),
    TermsAgreed("terms_agreed"),
    ReviewRequested("review_requested");

    private final String rawValue;

    private static final J3.a_2 $ENTRIES = d_2.k(values());

    private PreferenceKey(String rawValue) {
        this.rawValue = rawValue;
    }

    public static J3.a_2 getEntries() {
        return $ENTRIES;
    }

    /**
     * The raw strings differ from the constant names, so string lookups must compare getRawValue,
     * not name().
     */
    public final String getRawValue() {
        return this.rawValue;
    }
}
