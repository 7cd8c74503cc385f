/*
 * Holds build-time flags and the API base URL. As constant primitives and strings, they are
 * inlined into callers at compile time.
 */
package com.pelmerel.roilab.assets;

public final class PoliConfig {
    public static final boolean apiWarning = false;
    public static final String BaseUrl = "https://api.example";
    public static final boolean updateSeason = true;
    public static final boolean updateVideos = true;
    public static final PoliConfig INSTANCE = new PoliConfig();

    private PoliConfig() {
    }
}
