package com.pelmerel.robocarpoli;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pelmerel.robocarpoli";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 97;
    public static final String VERSION_NAME = "1.0.97";

    public static final String api_server = System.getProperty("api_server", "https://api.example");

    public static final boolean api_warn = false;

    public static final String channelPrefix = "event-";

    public static final String BUILD_TYPE = "publish";
}
