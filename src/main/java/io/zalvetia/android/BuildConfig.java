package io.zalvetia.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String BASE_URL = "https://service.example/api/v1/";
  public static final String LIBRARY_PACKAGE_NAME = "io.zalvetia.android";
}
