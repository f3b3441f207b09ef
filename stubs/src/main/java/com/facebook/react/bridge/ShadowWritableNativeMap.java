package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native bridge maps under Robolectric, beside ShadowArguments: the maps
 * that Arguments makes here are JavaOnlyMaps, which WritableNativeMap.putMap refuses ("Illegal type
 * provided"), as when the host hands a root view's launch options to runApplication. The native
 * map keeps nothing here (the bridge's natives do nothing), so putting a map into it does nothing
 * either. Named in the tests' robolectric.properties.
 */
@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap {

    @Implementation
    public void putMap(String key, WritableMap value) {
    }
}
