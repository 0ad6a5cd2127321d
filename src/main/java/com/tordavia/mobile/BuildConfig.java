package com.tordavia.mobile;

public final class BuildConfig {
  public static final String PACKAGED_NATIVE_ABIS = "arm64-v8a,armeabi-v7a";
  public static final String PPOCR_VERSION = "PP-OCRv6_medium";
  public static final String APPLICATION_ID = "com.tordavia.mobile";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 2026120601;
  public static final String VERSION_NAME = "2026.12.06.1";
}
