package net.fennora.carman.ec;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "net.fennora.carman.ec";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_HASH = "82c9d812d2";
  public static final String VERSION_NAME = "5.1.0.0130";

  public static final boolean VMOS_ROM_DOWNLOAD_ONLINE = true;
  public static final String VMOS_SDK_VERSION_CODE = "218.11";
}
