package io.fendario.wallet.sdk;

public final class BuildConfig {
  @Deprecated
  public static final String APPLICATION_ID = "io.fendario.wallet.sdk";

  public static final String LIBRARY_PACKAGE_NAME = "io.fendario.wallet.sdk";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final VesselEnvironment DEFAULT_ENVIRONMENT = VesselEnvironment.PRODUCTION;

  public static final String KEY_VALUE_REPOSITORY_NAME_SUFFIX = "";

  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 11203;
  public static final String VERSION_NAME = "1.12.3";
}
