package com.velmevex.consultdiag;

/**
 * Simple compile-time build metadata.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.velmevex.consultdiag";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 57;
    public static final String VERSION_NAME = "3.4.4";
    public static final int TRIAL_DAYS = 30;
    public static final String TRIAL_END_DATE = "";
    public static final String ACTIVATION_API_URL = "https://activation.example/nissandiag/activate.php?action=api";
    public static final long BUILD_TIMESTAMP_MS = 1796514662026L;
}
