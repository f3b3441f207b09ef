/*
 * Holds mutable static fallbacks for debug settings, read by RnDebugActivity when nothing is saved
 * and by HybridIdDetail's field initializers.
 */
package com.obdetro.react.devsupport;

public class DebugDefaults {
  public static String DEFAULT_HYBRID_ID = "rnxDemo";
  public static String DEFAULT_PROFILER_NAME = "naive";
  public static String DEFAULT_MODULE_NAME = "index";
  public static String DEFAULT_HOST = "127.0.0.1";
  public static String DEFAULT_PORT = "8081";
  public static String DEFAULT_BETA_BRANCH = "beta";
  public static boolean DEFAULT_DEBUG_IN_CHROME = false;
  public static boolean DEFAULT_DEBUG_MODE = true;
  public static boolean DEFAULT_DEBUG_FRAME = false;
  /**
   * HybridIdDetail changes its environment to BETA only when this value is DEV, so with RELEASE
   * here that swap does not happen.
   */
  public static InitEnvironment DEFAULT_MODULE_ENVIRONMENT = InitEnvironment.RELEASE;
}
