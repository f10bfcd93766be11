package com.elvinex.d2r;

/** Compile-time build configuration. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "org.dos2.port";
    public static final String BUILD_TYPE = "debug";
    public static final String DM_GAME  = "dos2";
    /** Product label written into crash reports. */
    public static final String DM_PRODUCT      = "3.3.94012-r44";
    public static final int VERSION_CODE = 100305;
    public static final String VERSION_NAME = "0.3.5";
}
