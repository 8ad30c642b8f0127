package org.velrolia.twister.core;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "org.velrolia.twister.core";
  public static final String BUILD_TYPE = "debug";
}
