package com.drarimex.videodownloader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.videodownloader2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "betaFlavour";
  public static final int VERSION_CODE = 165;
  public static final String VERSION_NAME = "3.5.8";
}
