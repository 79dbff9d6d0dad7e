package galletor.online.chess;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "galletor.online.chess";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 509000;
  public static final String VERSION_NAME = "5.9.0";
}
