package com.briridor.miniphone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.briridor.miniphone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standard";
  public static final int VERSION_CODE = 1100313;
  public static final String VERSION_NAME = "1.11.0";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String MP_SOURCE_ID = "40555876f162-e763126bf65b35de";
  public static final boolean MP_INPUT_DIAG = false;
}
