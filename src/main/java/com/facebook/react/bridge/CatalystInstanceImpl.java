/**
 * Copyright (c) 2015-present, Facebook, Inc.
 * All rights reserved.
 *
 * This source code is licensed under the BSD-style license found in the
 * LICENSE file in the root directory of this source tree. An additional grant
 * of patent rights can be found in the PATENTS file in the same directory.
 */

// React Native 0.30.0's CatalystInstanceImpl, unchanged, built against the app's fork of
// JSBundleLoader (whose loadScript gives back the bridge's code cache).
package com.facebook.react.bridge;

import javax.annotation.Nullable;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.facebook.common.logging.FLog;
import com.facebook.infer.annotation.Assertions;
import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler;
import com.facebook.react.common.ReactConstants;
import com.facebook.react.common.annotations.VisibleForTesting;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.facebook.systrace.Systrace;
import com.facebook.systrace.TraceListener;

/**
 * This provides an implementation of the public CatalystInstance instance.  It is public because
 * it is built by ReactInstanceManager which is in a different package.
 */
@DoNotStrip
public class CatalystInstanceImpl implements CatalystInstance {

  /**
   * Shared by all instances, so each one gets its own trace counter name. The first instance built
   * uses 1, the next 2, and so on.
   */
  private static final AtomicInteger sNextInstanceIdForTrace = new AtomicInteger(1);

  // Access from any thread
  private final ReactQueueConfigurationImpl mReactQueueConfiguration;
  /**
   * Copy-on-write, so listeners can be added or removed from any thread while the busy/idle
   * notifications iterate over them without a lock.
   */
  private final CopyOnWriteArrayList<NotThreadSafeBridgeIdleDebugListener> mBridgeIdleListeners;
  /**
   * Counts Java-to-JS work not yet answered by onBatchComplete, and 0 means idle. runJSBundle,
   * callFunction and invokeCallback raise it, onBatchComplete lowers it, and destroy resets it to
   * 0.
   */
  private final AtomicInteger mPendingJSCalls = new AtomicInteger(0);
  /**
   * Gives each instance its own Systrace counter name, for example "pending_js_calls_instance1"
   * for the first instance created in the process.
   */
  private final String mJsPendingCallsTitleForTrace =
      "pending_js_calls_instance" + sNextInstanceIdForTrace.getAndIncrement();
  /**
   * Written before destroy takes any lock, so bridge calls can return early instead of blocking on
   * the teardown locks while destroy holds them.
   */
  private volatile boolean mIsBeingDestroyed = false;
  /**
   * Written only inside both teardown locks. Callers recheck it under a lock after passing the
   * mIsBeingDestroyed check, which catches a destroy that finished between the two checks.
   */
  private volatile boolean mDestroyed = false;
  private final TraceListener mTraceListener;
  private final JavaScriptModuleRegistry mJSModuleRegistry;
  private final JSBundleLoader mJSBundleLoader;
  /**
   * Filled in on the JS queue thread while the bridge is built. It is the default token for
   * getJSModule calls that pass none, and for the trace listener.
   */
  private @Nullable ExecutorToken mMainExecutorToken;

  // These locks prevent additional calls from going JS<->Java after the bridge has been torn down.
  // There are separate ones for each direction because a JS to Java call can trigger a Java to JS
  // call: this would cause a deadlock with a traditional mutex (maybe we should be using a reader-
  // writer lock but then we'd have to worry about starving the destroy call).
  private final Object mJSToJavaCallsTeardownLock = new Object();
  /**
   * Taken by callFunction and invokeCallback. destroy always acquires it inside
   * mJSToJavaCallsTeardownLock, never the other way round.
   */
  private final Object mJavaToJSCallsTeardownLock = new Object();

  // Access from native modules thread
  private final NativeModuleRegistry mJavaRegistry;
  private final NativeModuleCallExceptionHandler mNativeModuleCallExceptionHandler;
  /**
   * Set by the first initialize call, so a second call fails its assertion.
   */
  private boolean mInitialized = false;

  // Access from JS thread
  private final ReactBridge mBridge;
  /**
   * Set at the end of runJSBundle even when the script threw, so any later load attempt fails the
   * assertion there.
   */
  private boolean mJSBundleHasLoaded;

  /**
   * Creates the queue threads first, then blocks the calling thread until the bridge has been
   * built on the JS queue thread. mBridge is final, so its value must come back through the future
   * rather than be assigned from that thread.
   */
  private CatalystInstanceImpl(
      final ReactQueueConfigurationSpec ReactQueueConfigurationSpec,
      final JavaScriptExecutor jsExecutor,
      final NativeModuleRegistry registry,
      final JavaScriptModuleRegistry jsModuleRegistry,
      final JSBundleLoader jsBundleLoader,
      NativeModuleCallExceptionHandler nativeModuleCallExceptionHandler) {
    FLog.d(ReactConstants.TAG, "Initializing React Bridge.");
    // The handler passed here receives exceptions thrown on the queue threads. It reports each one
    // and then schedules destroy.
    mReactQueueConfiguration = ReactQueueConfigurationImpl.create(
        ReactQueueConfigurationSpec,
        new NativeExceptionHandler());
    mBridgeIdleListeners = new CopyOnWriteArrayList<>();
    mJavaRegistry = registry;
    mJSModuleRegistry = jsModuleRegistry;
    mJSBundleLoader = jsBundleLoader;
    mNativeModuleCallExceptionHandler = nativeModuleCallExceptionHandler;
    mTraceListener = new JSProfilerTraceListener();

    try {
      // get() waits for the queued task, so construction does not return until the bridge exists.
      // Any failure, including one thrown inside initializeBridge, surfaces here wrapped in a
      // RuntimeException.
      mBridge = mReactQueueConfiguration.getJSQueueThread().callOnQueue(
          new Callable<ReactBridge>() {
            @Override
            public ReactBridge call() throws Exception {
              Systrace.beginSection(Systrace.TRACE_TAG_REACT_JAVA_BRIDGE, "initializeBridge");
              try {
                return initializeBridge(jsExecutor);
              } finally {
                Systrace.endSection(Systrace.TRACE_TAG_REACT_JAVA_BRIDGE);
              }
            }
          }).get();
    } catch (Exception t) {
      throw new RuntimeException("Failed to initialize bridge", t);
    }
  }

  /**
   * Runs on the JS queue thread. It creates the native bridge with a callback whose JS-to-Java
   * calls run on the native modules queue thread. It then publishes the module configuration and
   * profiling flag as JS globals before any bundle runs, and finally hands the bridge to the
   * native module registry.
   */
  private ReactBridge initializeBridge(JavaScriptExecutor jsExecutor) {
    mReactQueueConfiguration.getJSQueueThread().assertIsOnThread();
    // mBridge is still unassigned while the constructor waits on this call, so the assertion holds
    // only for the single call made from the constructor.
    Assertions.assertCondition(mBridge == null, "initializeBridge should be called once");

    Systrace.beginSection(Systrace.TRACE_TAG_REACT_JAVA_BRIDGE, "ReactBridgeCtor");
    ReactBridge bridge;
    try {
      bridge = new ReactBridge(
          jsExecutor,
          new NativeModulesReactCallback(),
          mReactQueueConfiguration.getNativeModulesQueueThread());
      // Captured here, so getJSModule and the trace listener have a token before any caller
      // supplies one.
      mMainExecutorToken = bridge.getMainExecutorToken();
    } finally {
      Systrace.endSection(Systrace.TRACE_TAG_REACT_JAVA_BRIDGE);
    }

    Systrace.beginSection(Systrace.TRACE_TAG_REACT_JAVA_BRIDGE, "setBatchedBridgeConfig");
    try {
      // The value is a JSON string of the form {"remoteModuleConfig": ...} written by the native
      // module registry. It must be set before the bundle loads so JS can see which native modules
      // exist.
      bridge.setGlobalVariable(
          "__fbBatchedBridgeConfig",
          buildModulesConfigJSONProperty(mJavaRegistry));
      // Passed as the JSON literal true or false, reflecting whether app tracing was on at the
      // moment the bridge was created.
      bridge.setGlobalVariable(
          "__RCTProfileIsProfiling",
          Systrace.isTracing(Systrace.TRACE_TAG_REACT_APPS) ? "true" : "false");
    } finally {
      Systrace.endSection(Systrace.TRACE_TAG_REACT_JAVA_BRIDGE);
    }

    mJavaRegistry.notifyReactBridgeInitialized(bridge);
    return bridge;
  }

  /**
   * Must run exactly once, on the JS queue thread, after construction. Loading the bundle counts
   * as a pending JS call, so listeners see the bridge go busy until the first onBatchComplete
   * brings the count back down.
   */
  @Override
  public void runJSBundle() {
    mReactQueueConfiguration.getJSQueueThread().assertIsOnThread();
    Assertions.assertCondition(!mJSBundleHasLoaded, "JS bundle was already loaded!");

    incrementPendingJSCalls();

    Systrace.beginSection(Systrace.TRACE_TAG_REACT_JAVA_BRIDGE, "loadJSScript");
    try {
      // A JSExecutionException from loading is sent to the exception handler instead of
      // propagating. In that case the trace listener on the next line is never registered.
      mJSBundleLoader.loadScript(mBridge);

      // This is registered after JS starts since it makes a JS call
      Systrace.registerListener(mTraceListener);
    } catch (JSExecutionException e) {
      mNativeModuleCallExceptionHandler.handleException(e);
    } finally {
      Systrace.endSection(Systrace.TRACE_TAG_REACT_JAVA_BRIDGE);
    }

    mJSBundleHasLoaded = true;
  }

  /**
   * Checks twice. The volatile flag returns early without blocking while destroy holds the lock,
   * and the recheck under the lock catches a destroy that completed in between. Only a call that
   * passes both checks raises the pending count and reaches the bridge.
   */
  @Override
  public void callFunction(
      ExecutorToken executorToken,
      String module,
      String method,
      NativeArray arguments,
      String tracingName) {
    if (mIsBeingDestroyed) {
      FLog.w(ReactConstants.TAG, "Calling JS function after bridge has been destroyed.");
      return;
    }
    synchronized (mJavaToJSCallsTeardownLock) {
      if (mDestroyed) {
        FLog.w(ReactConstants.TAG, "Calling JS function after bridge has been destroyed.");
        return;
      }

      // Counted before the call is handed to the bridge, so the busy notification comes before any
      // onBatchComplete that answers it.
      incrementPendingJSCalls();

      Assertions.assertNotNull(mBridge).callFunction(executorToken,
        module,
        method, arguments, tracingName);
    }
  }

  // This is called from java code, so it won't be stripped anyway, but proguard will rename it,
  // which this prevents.
  @DoNotStrip
  @Override
  public void invokeCallback(ExecutorToken executorToken, int callbackID, NativeArray arguments) {
    // Uses the same two-stage destroy check as callFunction, applied to callbacks.
    if (mIsBeingDestroyed) {
      FLog.w(ReactConstants.TAG, "Invoking JS callback after bridge has been destroyed.");
      return;
    }
    synchronized (mJavaToJSCallsTeardownLock) {
      if (mDestroyed) {
        FLog.w(ReactConstants.TAG, "Invoking JS callback after bridge has been destroyed.");
        return;
      }

      incrementPendingJSCalls();

      Assertions.assertNotNull(mBridge).invokeCallback(executorToken, callbackID, arguments);
    }
  }

  /**
   * Destroys this catalyst instance, waiting for any other threads in ReactQueueConfiguration
   * (besides the UI thread) to finish running. Must be called from the UI thread so that we can
   * fully shut down other threads.
   */
  @Override
  public void destroy() {
    UiThreadUtil.assertOnUiThread();

    // This ordering is important. A JS to Java call that triggers a Java to JS call will also
    // acquire these locks in the same order
    mIsBeingDestroyed = true;
    // Both teardown locks are always taken in this order, JS-to-Java first. A path that acquired
    // them the other way while destroy held one could deadlock.
    synchronized (mJSToJavaCallsTeardownLock) {
      synchronized (mJavaToJSCallsTeardownLock) {
        // A repeated destroy, such as one posted by NativeExceptionHandler after an explicit call,
        // returns here. It skips both the queue teardown and the counter reset below.
        if (mDestroyed) {
          return;
        }

        // TODO: tell all APIs to shut down
        mDestroyed = true;
        // Native modules are told while both locks are held, so no bridge call can reach them
        // during or after their teardown.
        mJavaRegistry.notifyCatalystInstanceDestroy();

        Systrace.unregisterListener(mTraceListener);

        // The bridge must be disposed on the JS thread before the queue threads are stopped below.
        // Once those threads are stopped, nothing would be left to run the disposal.
        synchronouslyDisposeBridgeOnJSThread();
      }
    }

    mReactQueueConfiguration.destroy();

    // Zeroing the counter ends any open busy period. With 3 calls pending the listeners get one
    // onTransitionToBridgeIdle; with 0 pending they get none.
    boolean wasIdle = (mPendingJSCalls.getAndSet(0) == 0);
    if (!wasIdle && !mBridgeIdleListeners.isEmpty()) {
      for (NotThreadSafeBridgeIdleDebugListener listener : mBridgeIdleListeners) {
        listener.onTransitionToBridgeIdle();
      }
    }
  }

  /**
   * Posts destroy and dispose to the JS thread, where the bridge lives, and blocks the caller on
   * the future until the runnable sets it.
   */
  private void synchronouslyDisposeBridgeOnJSThread() {
    final SimpleSettableFuture<Void> bridgeDisposeFuture = new SimpleSettableFuture<>();
    mReactQueueConfiguration.getJSQueueThread().runOnQueue(
        new Runnable() {
          @Override
          public void run() {
            mBridge.destroy();
            mBridge.dispose();
            bridgeDisposeFuture.set(null);
          }
        });
    bridgeDisposeFuture.getOrThrow();
  }

  @Override
  public boolean isDestroyed() {
    // Becomes true only inside destroy, while both teardown locks are held.
    return mDestroyed;
  }

  /**
   * Initialize all the native modules
   */
  @VisibleForTesting
  @Override
  public void initialize() {
    // Must run once, on the UI thread. It lets the native module registry initialize its modules.
    UiThreadUtil.assertOnUiThread();
    Assertions.assertCondition(
        !mInitialized,
        "This catalyst instance has already been initialized");
    mInitialized = true;
    mJavaRegistry.notifyCatalystInstanceInitialized();
  }

  @Override
  public ReactQueueConfiguration getReactQueueConfiguration() {
    return mReactQueueConfiguration;
  }

  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    // Uses the token captured during bridge setup, and fails the assertion if that token was never
    // set.
    return getJSModule(Assertions.assertNotNull(mMainExecutorToken), jsInterface);
  }

  @Override
  public <T extends JavaScriptModule> T getJSModule(ExecutorToken executorToken, Class<T> jsInterface) {
    // The registry builds the JS module proxy for this instance and the given token.
    return Assertions.assertNotNull(mJSModuleRegistry)
      .getJavaScriptModule(this, executorToken, jsInterface);
  }

  @Override
  public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
    return mJavaRegistry.hasModule(nativeModuleInterface);
  }

  @Override
  public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    return mJavaRegistry.getModule(nativeModuleInterface);
  }

  @Override
  public Collection<NativeModule> getNativeModules() {
    return mJavaRegistry.getAllModules();
  }

  @Override
  public void handleMemoryPressure(final MemoryPressure level) {
    // Posted to the JS thread rather than run on the caller's thread. The method returns before
    // the bridge has handled the pressure level.
    mReactQueueConfiguration.getJSQueueThread().runOnQueue(
      new Runnable() {
        @Override
        public void run() {
          Assertions.assertNotNull(mBridge).handleMemoryPressure(level);
        }
      });
  }

  /**
   * Adds a idle listener for this Catalyst instance. The listener will receive notifications
   * whenever the bridge transitions from idle to busy and vice-versa, where the busy state is
   * defined as there being some non-zero number of calls to JS that haven't resolved via a
   * onBatchCompleted call. The listener should be purely passive and not affect application logic.
   */
  @Override
  public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
    // CopyOnWriteArrayList allows duplicates, so a listener added twice is notified twice, and
    // each remove call drops only one copy.
    mBridgeIdleListeners.add(listener);
  }

  /**
   * Removes a NotThreadSafeBridgeIdleDebugListener previously added with
   * {@link #addBridgeIdleDebugListener}
   */
  @Override
  public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
    mBridgeIdleListeners.remove(listener);
  }

  @Override
  public boolean supportsProfiling() {
    // This method and the profiler and setGlobalVariable methods below call the bridge on the
    // caller's thread, without the JS-thread hop that handleMemoryPressure uses.
    return mBridge.supportsProfiling();
  }

  @Override
  public void startProfiler(String title) {
    mBridge.startProfiler(title);
  }

  @Override
  public void stopProfiler(String title, String filename) {
    mBridge.stopProfiler(title, filename);
  }

  @VisibleForTesting
  @Override
  public void setGlobalVariable(String propName, String jsonValue) {
    mBridge.setGlobalVariable(propName, jsonValue);
  }

  /**
   * Produces {"remoteModuleConfig": <descriptions>}, with the registry writing the value for that
   * key. The string is read inside the try block before the writer closes, and an IOException from
   * close is ignored.
   */
  private String buildModulesConfigJSONProperty(NativeModuleRegistry nativeModuleRegistry) {
    StringWriter stringWriter = new StringWriter();
    JsonWriter writer = new JsonWriter(stringWriter);
    try {
      writer.beginObject();
      writer.name("remoteModuleConfig");
      nativeModuleRegistry.writeModuleDescriptions(writer);
      writer.endObject();
      return stringWriter.toString();
    } catch (IOException ioe) {
      throw new RuntimeException("Unable to serialize JavaScript module declaration", ioe);
    } finally {
      try {
        writer.close();
      } catch (IOException ignored) {
      }
    }
  }

  private void incrementPendingJSCalls() {
    // getAndIncrement returns the old count, so only the call that moves it from 0 to 1 fires
    // onTransitionToBridgeBusy. The trace counter records the new count.
    int oldPendingCalls = mPendingJSCalls.getAndIncrement();
    boolean wasIdle = oldPendingCalls == 0;
    Systrace.traceCounter(
        Systrace.TRACE_TAG_REACT_JAVA_BRIDGE,
        mJsPendingCallsTitleForTrace,
        oldPendingCalls + 1);
    if (wasIdle && !mBridgeIdleListeners.isEmpty()) {
      for (NotThreadSafeBridgeIdleDebugListener listener : mBridgeIdleListeners) {
        listener.onTransitionToBridgeBusy();
      }
    }
  }

  private void decrementPendingJSCalls() {
    // Only the decrement that lands exactly on 0 notifies idle listeners. For example, 1 to 0
    // notifies them, while 2 to 1 does not.
    int newPendingCalls = mPendingJSCalls.decrementAndGet();
    // TODO(9604406): handle case of web workers injecting messages to main thread
    //Assertions.assertCondition(newPendingCalls >= 0);
    boolean isNowIdle = newPendingCalls == 0;
    Systrace.traceCounter(
        Systrace.TRACE_TAG_REACT_JAVA_BRIDGE,
        mJsPendingCallsTitleForTrace,
        newPendingCalls);

    if (isNowIdle && !mBridgeIdleListeners.isEmpty()) {
      for (NotThreadSafeBridgeIdleDebugListener listener : mBridgeIdleListeners) {
        listener.onTransitionToBridgeIdle();
      }
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // Flags an instance that is garbage collected without destroy having set mDestroyed.
    Assertions.assertCondition(mDestroyed, "Bridge was not destroyed before finalizer!");
    super.finalize();
  }

  /**
   * Receives calls from the bridge on the native modules queue thread. Each method uses the same
   * two-stage destroy check as callFunction, but under the JS-to-Java lock, so destroy cannot tear
   * modules down while one of these calls is using them.
   */
  private class NativeModulesReactCallback implements ReactCallback {

    @Override
    public void call(ExecutorToken executorToken, int moduleId, int methodId, ReadableNativeArray parameters) {
      mReactQueueConfiguration.getNativeModulesQueueThread().assertIsOnThread();

      if (mIsBeingDestroyed) {
        return;
      }
      synchronized (mJSToJavaCallsTeardownLock) {
        // Suppress any callbacks if destroyed - will only lead to sadness.
        if (mDestroyed) {
          return;
        }
        // Dispatched while holding the lock, so destroy's notifyCatalystInstanceDestroy waits
        // until this call has finished.
        mJavaRegistry.call(CatalystInstanceImpl.this, executorToken, moduleId, methodId, parameters);
      }
    }

    @Override
    public void onBatchComplete() {
      mReactQueueConfiguration.getNativeModulesQueueThread().assertIsOnThread();

      // The bridge may have been destroyed due to an exception during the batch. In that case
      // native modules could be in a bad state so we don't want to call anything on them. We
      // still want to trigger the debug listener since it allows instrumentation tests to end and
      // check their assertions without waiting for a timeout.
      if (mIsBeingDestroyed) {
        return;
      }
      synchronized (mJSToJavaCallsTeardownLock) {
        if (mDestroyed) {
          return;
        }
        Systrace.beginSection(Systrace.TRACE_TAG_REACT_JAVA_BRIDGE, "onBatchComplete");
        try {
          // Lets the registry react to the end of a JS batch, inside the lock and a trace section.
          mJavaRegistry.onBatchComplete();
        } finally {
          Systrace.endSection(Systrace.TRACE_TAG_REACT_JAVA_BRIDGE);
        }
      }

      // Runs outside the lock, and only when no destroy has begun. Once destroy starts, the
      // counter is left for destroy to reset.
      decrementPendingJSCalls();
    }

    @Override
    public void onExecutorUnregistered(ExecutorToken executorToken) {
      mReactQueueConfiguration.getNativeModulesQueueThread().assertIsOnThread();

      // Since onCatalystInstanceDestroy happens on the UI thread, we don't want to also execute
      // this callback on the native modules thread at the same time. Longer term, onCatalystInstanceDestroy
      // should probably be executed on the native modules thread as well instead.
      if (mIsBeingDestroyed) {
        return;
      }
      synchronized (mJSToJavaCallsTeardownLock) {
        if (mDestroyed) {
          return;
        }
        Systrace.beginSection(Systrace.TRACE_TAG_REACT_JAVA_BRIDGE, "onExecutorUnregistered");
        try {
          // Passes the token to the registry under the lock, so this cannot overlap module
          // teardown.
          mJavaRegistry.onExecutorUnregistered(executorToken);
        } finally {
          Systrace.endSection(Systrace.TRACE_TAG_REACT_JAVA_BRIDGE);
        }
      }
    }
  }

  /**
   * Receives exceptions raised on the queue threads. It reports each exception, then tears the
   * instance down.
   */
  private class NativeExceptionHandler implements QueueThreadExceptionHandler {

    @Override
    public void handleException(Exception e) {
      // Any Exception caught here is because of something in JS. Even if it's a bug in the
      // framework/native code, it was triggered by JS and theoretically since we were able
      // to set up the bridge, JS could change its logic, reload, and not trigger that crash.
      mNativeModuleCallExceptionHandler.handleException(e);
      // destroy asserts the UI thread and blocks on work done by the JS thread, so it is posted to
      // the UI queue instead of running on the failing thread.
      mReactQueueConfiguration.getUIQueueThread().runOnQueue(
          new Runnable() {
            @Override
            public void run() {
              destroy();
            }
          });
    }
  }

  /**
   * Registered after the bundle loads, because it makes a JS call. It switches the JS-side
   * Systrace module on or off as tracing starts and stops.
   */
  private class JSProfilerTraceListener implements TraceListener {
    @Override
    public void onTraceStarted() {
      getJSModule(Assertions.assertNotNull(mMainExecutorToken), com.facebook.react.bridge.Systrace.class).setEnabled(
          true);
    }

    @Override
    public void onTraceStopped() {
      getJSModule(Assertions.assertNotNull(mMainExecutorToken), com.facebook.react.bridge.Systrace.class).setEnabled(false);
    }
  }

  /**
   * Collects the six dependencies. build asserts that each one was set, then runs the constructor,
   * which blocks until the bridge exists on the JS thread.
   */
  public static class Builder {

    private @Nullable ReactQueueConfigurationSpec mReactQueueConfigurationSpec;
    private @Nullable JSBundleLoader mJSBundleLoader;
    private @Nullable NativeModuleRegistry mRegistry;
    private @Nullable JavaScriptModuleRegistry mJSModuleRegistry;
    private @Nullable JavaScriptExecutor mJSExecutor;
    private @Nullable NativeModuleCallExceptionHandler mNativeModuleCallExceptionHandler;

    public Builder setReactQueueConfigurationSpec(
        ReactQueueConfigurationSpec ReactQueueConfigurationSpec) {
      mReactQueueConfigurationSpec = ReactQueueConfigurationSpec;
      return this;
    }

    public Builder setRegistry(NativeModuleRegistry registry) {
      mRegistry = registry;
      return this;
    }

    public Builder setJSModuleRegistry(JavaScriptModuleRegistry jsModuleRegistry) {
      mJSModuleRegistry = jsModuleRegistry;
      return this;
    }

    public Builder setJSBundleLoader(JSBundleLoader jsBundleLoader) {
      mJSBundleLoader = jsBundleLoader;
      return this;
    }

    public Builder setJSExecutor(JavaScriptExecutor jsExecutor) {
      mJSExecutor = jsExecutor;
      return this;
    }

    public Builder setNativeModuleCallExceptionHandler(
        NativeModuleCallExceptionHandler handler) {
      mNativeModuleCallExceptionHandler = handler;
      return this;
    }

    public CatalystInstanceImpl build() {
      return new CatalystInstanceImpl(
          Assertions.assertNotNull(mReactQueueConfigurationSpec),
          Assertions.assertNotNull(mJSExecutor),
          Assertions.assertNotNull(mRegistry),
          Assertions.assertNotNull(mJSModuleRegistry),
          Assertions.assertNotNull(mJSBundleLoader),
          Assertions.assertNotNull(mNativeModuleCallExceptionHandler));
    }
  }
}
