package com.facebook.soloader;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's native library loading under Robolectric: SoLoader.init reads the
 * app's native library directory, which a desktop JVM has not. Here init puts SoLoader in its
 * own test mode, so loadLibrary is System.loadLibrary from java.library.path (stubs/target/native).
 * It is named in the tests' robolectric.properties (shadows=, instrumentedPackages=com.facebook.soloader).
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
        SoLoader.setInTestMode();
    }
}
