package com.mineto.forum.plugin.base;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.mineto.forum.plugin.base";
  public static final String BUILD_TYPE = "debug";
}
