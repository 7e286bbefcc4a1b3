package co.bradetra.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.bradetra.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stable";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "1.0.36";
  public static final String APP_DISPLAY_NAME = "Safe Driver";
  public static final String WEBSOCKET_URL = "wss://realtime.example/ws";
  public static final Boolean WEBSOCKET_PRIMARY = true;
  public static final String UPDATE_APP_NAME = "klijent";
}
