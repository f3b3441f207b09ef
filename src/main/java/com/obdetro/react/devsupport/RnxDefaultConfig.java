/*
 * Static, non-final defaults for the project, component and view names, the JS server host, port
 * and beta branch, the debug flags and the starting InitEnvironment. Any code can reassign them at
 * runtime.
 */
package com.obdetro.react.devsupport;

public class RnxDefaultConfig {
    public static String defaultProjectID = "rnxDemo";
    public static String defaultComponentName = "naive";
    public static String defaultViewName = "index";

    public static String defaultJSHost = "10.0.3";
    public static String defaultJSPort = "8081";
    public static String defaultJSBetaBranch = "beta";

    public static boolean defaultJSDebugInChrome = false;
    public static boolean defaultJSDebugFrame = true;
    public static boolean defaultJSDebugMode = true;

    public static InitEnvironment defaultJSCurModule = InitEnvironment.BETA;
}
