/**
 * Copyright (c) 2015-present, Facebook, Inc.
 * All rights reserved.
 *
 * This source code is licensed under the BSD-style license found in the
 * LICENSE file in the root directory of this source tree. An additional grant
 * of patent rights can be found in the PATENTS file in the same directory.
 */

// React Native 0.30.0's ReactBridge as the app's fork of it has it: loadScriptFromBytesWithCodeCache
// runs a script held in memory with its code cache and gives back the engine's new cache (or null).
package com.facebook.react.bridge;

import javax.annotation.Nullable;

import android.content.res.AssetManager;

import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.jni.Countable;
import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.soloader.SoLoader;

/**
 * Interface to the JS execution environment and means of transport for messages Java<->JS.
 */
@DoNotStrip
public class ReactBridge extends Countable {

  /**
   * These are the names of the native libraries that staticInit loads, in this order.
   */
  private static final String REACT_NATIVE_LIB = "reactnativejni";
  private static final String XREACT_NATIVE_LIB = "reactnativejnifb";

  static {
    // Loading in the static initializer means the native libraries are present before any native
    // method of this class runs, including initialize from the constructor.
    staticInit();
  }

  /**
   * These three references stay reachable for as long as the bridge does. Only mJSExecutor is used
   * again, in dispose.
   */
  private final ReactCallback mCallback;
  private final JavaScriptExecutor mJSExecutor;
  private final MessageQueueThread mNativeModulesQueueThread;

  /**
   * This is public, so callers can load the libraries before the class is first used. Each call
   * loads both libraries again.
   */
  public static void staticInit() {
    SoLoader.loadLibrary(REACT_NATIVE_LIB);
    SoLoader.loadLibrary(XREACT_NATIVE_LIB);
  }

  /**
   * @param jsExecutor the JS executor to use to run JS
   * @param callback the callback class used to invoke native modules
   * @param nativeModulesQueueThread the MessageQueueThread the callbacks should be invoked on
   */
  public ReactBridge(
      JavaScriptExecutor jsExecutor,
      ReactCallback callback,
      MessageQueueThread nativeModulesQueueThread) {
    mJSExecutor = jsExecutor;
    mCallback = callback;
    mNativeModulesQueueThread = nativeModulesQueueThread;
    // The native initialize runs last, after all three fields are assigned. It receives the same
    // queue thread that the native side will use for callbacks.
    initialize(jsExecutor, callback, mNativeModulesQueueThread);
  }

  @Override
  public void dispose() {
    // The executor is closed and disposed before super.dispose releases this bridge's own native
    // peer, so the executor does not outlive the bridge.
    mJSExecutor.close();
    mJSExecutor.dispose();
    super.dispose();
  }

  /**
   * Each known level maps to exactly one private native handler. Any other value throws
   * IllegalArgumentException, and a null level throws NullPointerException from the enum switch.
   */
  public void handleMemoryPressure(MemoryPressure level) {
    switch (level) {
      case UI_HIDDEN:
        handleMemoryPressureUiHidden();
        break;
      case MODERATE:
        handleMemoryPressureModerate();
        break;
      case CRITICAL:
        handleMemoryPressureCritical();
        break;
      default:
        throw new IllegalArgumentException("Unknown level: " + level);
    }
  }

  private native void initialize(
      JavaScriptExecutor jsExecutor,
      ReactCallback callback,
      MessageQueueThread nativeModulesQueueThread);

  /**
   * All native functions are not thread safe and appropriate queues should be used
   */
  public native void loadScriptFromAssets(AssetManager assetManager, String assetName);
  /**
   * Both arguments may be null. The remote debugger loader passes a null file name with only a
   * URL.
   */
  public native void loadScriptFromFile(@Nullable String fileName, @Nullable String sourceURL);
  /**
   * This returns the engine's new code cache for the script, or null. JSBundleLoader's bytes
   * loader hands this value back to its caller.
   */
  public native @Nullable byte[] loadScriptFromBytesWithCodeCache(byte[] script, String sourceURL, @Nullable byte[] codeCache);
  public native void callFunction(ExecutorToken executorToken, String module, String method, NativeArray arguments, String tracingName);
  public native void invokeCallback(ExecutorToken executorToken, int callbackID, NativeArray arguments);
  public native void setGlobalVariable(String propertyName, String jsonEncodedArgument);
  public native boolean supportsProfiling();
  public native void startProfiler(String title);
  public native void stopProfiler(String title, String filename);
  /**
   * The token returned here identifies the main executor. callFunction and invokeCallback take a
   * token to choose the executor they target.
   */
  public native ExecutorToken getMainExecutorToken();
  private native void handleMemoryPressureUiHidden();
  private native void handleMemoryPressureModerate();
  private native void handleMemoryPressureCritical();
  public native void destroy();

  /**
   * This method will return a long representing the underlying JSGlobalContextRef pointer or
   * 0 (representing NULL) when in Chrome debug mode, and is only useful if passed back through
   * the JNI to native code that will use it with the JavaScriptCore C API.
   * **WARNING:** This method is *experimental* and should only be used when no other option is
   * available. It will likely change in a future release!
   */
  public native long getJavaScriptContextNativePtrExperimental();
}
