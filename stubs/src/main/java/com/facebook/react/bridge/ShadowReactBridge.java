package com.facebook.react.bridge;

import com.facebook.jni.HybridData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;

/**
 * Stand-in for React Native's native bridge (libreactnativejni, no build for a desktop JVM) under
 * Robolectric: the bridge's natives do nothing here, and getMainExecutorToken would give null, on
 * which every JS module lookup of the host asserts. This shadow gives the bridge one token, so the
 * host's context initialises; JS calls still go nowhere (running JS is the host's part). Named in
 * the tests' robolectric.properties.
 */
@Implements(ReactBridge.class)
public class ShadowReactBridge {
    private ExecutorToken token;

    @Implementation
    public ExecutorToken getMainExecutorToken() {
        if (token == null) {
            try {
                Constructor<ExecutorToken> constructor = ExecutorToken.class.getDeclaredConstructor(HybridData.class);
                constructor.setAccessible(true);
                token = constructor.newInstance((Object) null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return token;
    }
}
