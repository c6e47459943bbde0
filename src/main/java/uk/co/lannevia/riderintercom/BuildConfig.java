package uk.co.lannevia.riderintercom;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.lannevia.riderintercom";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "2.8.1";
  public static final String API_BASE_URL = "https://api.intercom-host.example/rider-intercom/";
}
