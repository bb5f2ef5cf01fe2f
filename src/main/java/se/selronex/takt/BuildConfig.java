package se.selronex.takt;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "se.selronex.takt";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final String STRAVA_CLIENT_ID = "";
  public static final String STRAVA_CLIENT_SECRET = "";
}
