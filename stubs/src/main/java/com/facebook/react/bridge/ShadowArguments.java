package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native bridge maps under Robolectric: Arguments.createMap() and
 * createArray() make WritableNativeMap/Array, which need libreactnativejni (no build for a desktop
 * JVM). This shadow hands out RN's own JavaOnlyMap/JavaOnlyArray instead. It is named in the tests'
 * robolectric.properties (shadows=, instrumentedPackages=com.facebook.react.bridge).
 */
@Implements(Arguments.class)
public class ShadowArguments {

    @Implementation
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
