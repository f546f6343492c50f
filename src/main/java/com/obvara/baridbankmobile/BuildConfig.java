package com.obvara.baridbankmobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obvara.baridbankmobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.9.4";
  public static final int VERSION_CODE = 609004;
}
