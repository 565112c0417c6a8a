package com.valnomex.whitelabel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valnomex.wl.moped";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "moped";
  public static final int VERSION_CODE = 104;
  public static final String VERSION_NAME = "3.17.0";
}
