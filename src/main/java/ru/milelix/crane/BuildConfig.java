package ru.milelix.crane;

/**
 * Constants automatically generated from build types.
 */
public final class BuildConfig {
    public static final boolean DEBUG        = false;
    public static final String  APPLICATION_ID = "ru.milelix.crane";
    public static final String  BUILD_TYPE   = "release";
    public static final int     VERSION_CODE = 19;
    public static final String  VERSION_NAME = "1.0.18";
}
