package com.ixvotro.dicemobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "dce.fashion";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 157;
    public static final String VERSION_NAME = "3.2.1";
    public static final String NEW_RELIC_APP_TOKEN = "";
    public static final boolean NEW_RELIC_ENABLED = false;
    public static final String CHROMECAST_ID = "CHROMECAST_APP_ID";
    public static final boolean FACEBOOK_ENABLED = true;
    public static final boolean FACEBOOK_ANALYTICS_ENABLED = false;
}
