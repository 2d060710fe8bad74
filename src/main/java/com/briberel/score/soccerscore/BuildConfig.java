package com.briberel.score.soccerscore;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.jvckenwood.ss.teamnote_soccer";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pro";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.1.0";
}
