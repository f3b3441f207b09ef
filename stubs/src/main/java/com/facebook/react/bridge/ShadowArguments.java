package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native bridge maps under Robolectric: Arguments.createMap() and
 * createArray() make WritableNativeMap/Array, which need libreactnativejni (no build for a desktop
 * JVM). This shadow hands out RN's own JavaOnlyMap/JavaOnlyArray instead, and a call to JS
 * (fromJavaArgs) takes them as it takes the native ones on a phone. It is named in the tests'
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

    /** The arguments of a call to JS as the bridge's native array; a map or array goes in as one. */
    @Implementation
    public static WritableNativeArray fromJavaArgs(Object[] args) {
        WritableNativeArray arguments = new WritableNativeArray();
        for (Object argument : args) {
            if (argument == null) {
                arguments.pushNull();
            } else if (argument instanceof Boolean) {
                arguments.pushBoolean((Boolean) argument);
            } else if (argument instanceof Integer || argument instanceof Double || argument instanceof Float) {
                arguments.pushDouble(((Number) argument).doubleValue());
            } else if (argument instanceof String) {
                arguments.pushString((String) argument);
            } else if (argument instanceof WritableMap) {
                arguments.pushMap((WritableMap) argument);
            } else if (argument instanceof WritableArray) {
                arguments.pushArray((WritableArray) argument);
            } else {
                throw new RuntimeException("Cannot convert argument of type " + argument.getClass());
            }
        }
        return arguments;
    }
}
