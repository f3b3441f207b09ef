/*
 * Holds two constant flags, both fixed to true at compile time.
 */
package com.obdetro.react.devsupport;

public class Debugs {

    public final static boolean enableJsToNative = true;
    public final static boolean enableNativeToJs = true;
}
