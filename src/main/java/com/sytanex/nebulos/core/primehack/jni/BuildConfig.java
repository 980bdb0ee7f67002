package com.sytanex.nebulos.core.primehack.jni;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sytanex.nebulos.core.primehack.jni";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_HASH = "7471e9586182f5cb88c91cfaba9a5e5ba22faaee";
  public static final String BRANCH = "nebulos";
  public static final String VERSION_NAME = "5.0-24937";
  public static final String LIBRARY_PACKAGE_NAME = "com.sytanex.nebulos.core.primehack.jni";
}
