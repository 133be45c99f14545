package com.evvofen.android.keyboard;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvofen.android.page";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "page";
  public static final int VERSION_CODE = 1000103;
  public static final String VERSION_NAME = "1.1.03";
}
