/*
 * A CatalystInstance whose bundle, engine, callback, lifecycle and profiling methods all do
 * nothing or answer false. Subclasses such as TestReactHost's catalyst only need to supply queue
 * configuration, JS module and native module lookups.
 */
package com.obdetro.react.views;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ExecutorToken;
import com.facebook.react.bridge.MemoryPressure;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;

/**
 * The part of a catalyst instance the test hosts leave empty: no JS bundle, engine or profiler
 * (a proxy can't stand for it: its methods name NativeArray, whose loading needs the native bridge).
 */
public abstract class NoEngineCatalyst implements CatalystInstance {
    public void runJSBundle() { }
    /**
     * Callbacks and JS function calls are dropped here; tests see what goes to JS only through the
     * JS module proxies a subclass returns.
     */
    public void invokeCallback(ExecutorToken token, int callbackID, NativeArray arguments) { }
    public void callFunction(ExecutorToken token, String module, String method, NativeArray arguments, String tracingName) { }
    public void destroy() { }
    /**
     * Always false, even after destroy(), so code that checks it keeps running.
     */
    public boolean isDestroyed() { return false; }
    public void initialize() { }
    public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) { }
    public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) { }
    /**
     * Profiling is reported unsupported, and startProfiler and stopProfiler do nothing.
     */
    public boolean supportsProfiling() { return false; }
    public void startProfiler(String title) { }
    public void stopProfiler(String title, String filename) { }
    public void setGlobalVariable(String propName, String jsonValue) { }
    public void handleMemoryPressure(MemoryPressure level) { }
}
