package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native bridge arrays under Robolectric, beside ShadowArguments: the
 * maps and arrays that Arguments makes here are JavaOnlyMaps/Arrays, which WritableNativeArray's
 * pushMap/pushArray refuse ("Illegal type provided"), as when they are the arguments of a call to
 * JS. The native array keeps nothing here (the bridge's natives do nothing), so pushing one into it
 * does nothing either. Named in the tests' robolectric.properties.
 */
@Implements(WritableNativeArray.class)
public class ShadowWritableNativeArray {

    @Implementation
    public void pushArray(WritableArray array) {
    }

    @Implementation
    public void pushMap(WritableMap map) {
    }
}
