package kr.co.fenvalix.api;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "kr.co.fenvalix.api";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "universal";
  public static final String BUILD_DATE = "1341240_f7f26d0a";
  public static final int VERSION_CODE = 18020700;
  public static final String VERSION_NAME = "2.7.0";

}
