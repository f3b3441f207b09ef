/*
 * Build-time constants for this app: its application id, the release build type, empty flavor,
 * version code and name, an opaque configuration string, and a debug flag set to false.
 */
package com.garronix.customer.android;

public final class AppBuildConfig {
  public static final String APPLICATION_ID = "com.bianlifeng.customer.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 119;
  public static final String VERSION_NAME = "4.7.1";
  public static final String configValue = "eHJ+a20nODo4Ojo9ODInODs4Mjo/J2Bja3tjJGZ/";
  // Fields from build type: release
  public static final boolean DEBUG = false;
}
