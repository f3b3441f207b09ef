/**
 * Copyright (c) 2015-present, Facebook, Inc.
 * All rights reserved.
 *
 * This source code is licensed under the BSD-style license found in the
 * LICENSE file in the root directory of this source tree. An additional grant
 * of patent rights can be found in the PATENTS file in the same directory.
 */

// React Native 0.30.0's ReactInstanceManager as the app's fork of it has it: a project's context is
// created and its business script loaded through the app's ReactBundleLoader
// (createReactContextInBackground(ReactIniter), loadBusinessScript(ReactIniter)), and a host is
// started and stopped on an activity (onHostStart, onHostResume(handler), onHostStop).
package com.facebook.react;

import javax.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.annotations.VisibleForTesting;
import com.facebook.react.devsupport.DevSupportManager;
import com.facebook.react.devsupport.RedBoxHandler;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.react.init.ReactIniter;

/**
 * This class is managing instances of {@link CatalystInstance}. It expose a way to configure
 * catalyst instance using {@link ReactPackage} and keeps track of the lifecycle of that
 * instance. It also sets up connection between the instance and developers support functionality
 * of the framework.
 *
 * An instance of this manager is required to start JS application in {@link ReactRootView} (see
 * {@link ReactRootView#startReactApplication} for more info).
 *
 * The lifecycle of the instance of {@link ReactInstanceManager} should be bound to the activity
 * that owns the {@link ReactRootView} that is used to render react application using this
 * instance manager (see {@link ReactRootView#startReactApplication}). It's required to pass
 * owning activity's lifecycle events to the instance manager (see {@link #onHostPause},
 * {@link #onHostDestroy} and {@link #onHostResume}).
 *
 * Ideally, this would be an interface, but because of the API used by earlier versions, it has to
 * have a static method, and so cannot (in Java < 8), be one.
 */
public abstract class ReactInstanceManager {

  /**
   * Listener interface for react instance events.
   */
  public interface ReactInstanceEventListener {
    /**
     * Called when the react context is initialized (all modules registered). Always called on the
     * UI thread.
     */
    void onReactContextInitialized(ReactContext context);
  }

  /**
   * Never null in ReactInstanceManagerImpl: its constructor always creates one through
   * DevSupportManagerFactory, even when developer support is off.
   */
  public abstract DevSupportManager getDevSupportManager();

  /**
   * ReactInstanceManagerImpl creates one router per manager in its constructor. It registers each
   * new catalyst instance on that router and destroys the router in destroy().
   */
  public abstract MemoryPressureRouter getMemoryPressureRouter();

  /**
   * Trigger react context initialization asynchronously in a background async task. This enables
   * applications to pre-load the application JS, and execute global code before
   * {@link ReactRootView} is available and measured. This should only be called the first time the
   * application is set up, which is enforced to keep developers from accidentally creating their
   * application multiple times without realizing it.
   *
   * Called from UI thread.
   */
  public abstract void createReactContextInBackground();

  /**
   * Creates the context of the initer's project in the background; its platform script is loaded
   * through a ReactBundleLoader for the initer.
   */
  public abstract void createReactContextInBackground(ReactIniter initer);

  /**
   * Loads the initer's business script into the current context, on the JS queue.
   */
  public abstract void loadBusinessScript(ReactIniter initer);

  /**
   * @return whether createReactContextInBackground has been called. Will return false after
   * onDestroy until a new initial context has been created.
   */
  public abstract boolean hasStartedCreatingInitialContext();

  /**
   * This method will give JS the opportunity to consume the back button event. If JS does not
   * consume the event, mDefaultBackButtonImpl will be invoked at the end of the round trip to JS.
   */
  public abstract void onBackPressed();

  /**
   * This method will give JS the opportunity to receive intents via Linking.
   */
  public abstract void onNewIntent(Intent intent);

  /**
   * Call this from {@link Activity#onPause()}. This notifies any listening modules so they can do
   * any necessary cleanup.
   */
  public abstract void onHostPause();

  /**
   * The host is shown on the activity; {@link #onHostResume(DefaultHardwareBackBtnHandler)} resumes
   * it there.
   */
  public abstract void onHostStart(Activity activity);

  /**
   * ReactInstanceManagerImpl resumes on the activity stored by the last onHostStart or
   * onHostResume(Activity, ...). onHostStop, onHostPause and onHostDestroy clear that activity, so
   * after any of them this resumes with a null activity unless onHostStart runs first.
   */
  public abstract void onHostResume(DefaultHardwareBackBtnHandler defaultBackButtonImpl);

  /**
   * The host is no longer shown on the activity it was started on.
   */
  public abstract void onHostStop();

  /**
   * Use this method when the activity resumes to enable invoking the back button directly from JS.
   *
   * This method retains an instance to provided mDefaultBackButtonImpl. Thus it's
   * important to pass from the activity instance that owns this particular instance of {@link
   * ReactInstanceManager}, so that once this instance receive {@link #onHostDestroy} event it will
   * clear the reference to that defaultBackButtonImpl.
   *
   * @param defaultBackButtonImpl a {@link DefaultHardwareBackBtnHandler} from an Activity that owns
   * this instance of {@link ReactInstanceManager}.
   */
  public abstract void onHostResume(
    Activity activity,
    DefaultHardwareBackBtnHandler defaultBackButtonImpl);

  /**
   * Call this from {@link Activity#onDestroy()}. This notifies any listening modules so they can do
   * any necessary cleanup.
   */
  public abstract void onHostDestroy();
  /**
   * ReactInstanceManagerImpl forwards the result only to the current context. With no context yet,
   * or while one is being recreated, the result is dropped.
   */
  public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
  /**
   * Must be called on the UI thread; ReactInstanceManagerImpl asserts this before delegating to
   * the dev support manager.
   */
  public abstract void showDevOptionsDialog();

  /**
   * Get the URL where the last bundle was loaded from.
   */
  public abstract String getSourceUrl();

  /**
   * Attach given {@param rootView} to a catalyst instance manager and start JS application using
   * JS module provided by {@link ReactRootView#getJSModuleName}. If the react context is currently
   * being (re)-created, or if react context has not been created yet, the JS application associated
   * with the provided root view will be started asynchronously, i.e this method won't block.
   * This view will then be tracked by this manager and in case of catalyst instance restart it will
   * be re-attached.
   */
  public abstract void attachMeasuredRootView(ReactRootView rootView);

  /**
   * Detach given {@param rootView} from current catalyst instance. It's safe to call this method
   * multiple times on the same {@param rootView} - in that case view will be detached with the
   * first call.
   */
  public abstract void detachRootView(ReactRootView rootView);

  /**
   * Destroy this React instance and the attached JS context.
   */
  public abstract void destroy();

  /**
   * Uses configured {@link ReactPackage} instances to create all view managers
   */
  public abstract List<ViewManager> createAllViewManagers(
    ReactApplicationContext catalystApplicationContext);

  /**
   * Add a listener to be notified of react instance events.
   */
  public abstract void addReactInstanceEventListener(ReactInstanceEventListener listener);

  /**
   * Remove a listener previously added with {@link #addReactInstanceEventListener}.
   */
  public abstract void removeReactInstanceEventListener(ReactInstanceEventListener listener);

  /**
   * Null before the first background creation finishes. It is null again during each recreation,
   * because the old context is cleared before the new one is built, and after destroy().
   */
  @VisibleForTesting
  public abstract @Nullable ReactContext getCurrentReactContext();

  /**
   * Starts as the builder's initial lifecycle state and changes only through the host callbacks
   * and destroy().
   */
  public abstract LifecycleState getLifecycleState();

  /**
   * Creates a builder that is capable of creating an instance of {@link ReactInstanceManagerImpl}.
   */
  public static Builder builder() {
    // Each call returns an independent builder; nothing is shared between builders.
    return new Builder();
  }

  /**
   * Builder class for {@link ReactInstanceManagerImpl}
   */
  public static class Builder {

    /**
     * Packages are kept in insertion order and never deduplicated. The instance manager processes
     * them in this order after its core package, so a package added twice is processed twice.
     */
    protected final List<ReactPackage> mPackages = new ArrayList<>();

    /**
     * By build(), at least one of the bundle file and the main module name must be non-null. With
     * developer support off, the bundle file alone is required.
     */
    protected @Nullable String mJSBundleFile;
    protected @Nullable String mJSMainModuleName;
    protected @Nullable NotThreadSafeBridgeIdleDebugListener mBridgeIdleDebugListener;
    protected @Nullable Application mApplication;
    /**
     * False unless set, and false makes build() demand a bundle file.
     */
    protected boolean mUseDeveloperSupport;
    /**
     * Has no default; build() fails its assertion if this is still null.
     */
    protected @Nullable LifecycleState mInitialLifecycleState;
    protected @Nullable UIImplementationProvider mUIImplementationProvider;
    protected @Nullable NativeModuleCallExceptionHandler mNativeModuleCallExceptionHandler;
    /**
     * Starts as JSCConfig.EMPTY rather than null. setJSCConfig(null) is still accepted, and the
     * instance manager then uses an empty native map in its place.
     */
    protected JSCConfig mJSCConfig = JSCConfig.EMPTY;
    protected @Nullable Activity mCurrentActivity;
    protected @Nullable DefaultHardwareBackBtnHandler mDefaultHardwareBackBtnHandler;
    protected @Nullable RedBoxHandler mRedBoxHandler;
    /**
     * Picks the implementation in build(): true gives ReactInstanceManagerImpl, and the default
     * false gives XReactInstanceManagerImpl.
     */
    protected boolean mUseOldBridge;

    /**
     * Protected, so instances come from builder() or from a subclass.
     */
    protected Builder() {
    }

    /**
     * Sets a provider of {@link UIImplementation}.
     * Uses default provider if null is passed.
     */
    public Builder setUIImplementationProvider(
        @Nullable UIImplementationProvider uiImplementationProvider) {
      // Null is allowed here; build() replaces it with a default provider.
      mUIImplementationProvider = uiImplementationProvider;
      return this;
    }

    /**
     * Name of the JS bundle file to be loaded from application's raw assets.
     * Example: {@code "index.android.js"}
     */
    public Builder setBundleAssetName(String bundleAssetName) {
      return this.setJSBundleFile(bundleAssetName == null ? null : "assets://" + bundleAssetName);
    }

    /**
     * Path to the JS bundle file to be loaded from the file system.
     *
     * Example: {@code "assets://index.android.js" or "/sdcard/main.jsbundle"}
     */
    public Builder setJSBundleFile(String jsBundleFile) {
      // Both this and setBundleAssetName write the same field, so the last call wins rather than
      // the two values combining.
      mJSBundleFile = jsBundleFile;
      return this;
    }

    /**
     * Path to your app's main module on the packager server. This is used when
     * reloading JS during development. All paths are relative to the root folder
     * the packager is serving files from.
     * Examples:
     * {@code "index.android"} or
     * {@code "subdirectory/index.android"}
     */
    public Builder setJSMainModuleName(String jsMainModuleName) {
      // Passed to the dev support manager. When developer support is on and this is set, the
      // instance manager consults the packager before the bundle file.
      mJSMainModuleName = jsMainModuleName;
      return this;
    }

    public Builder addPackage(ReactPackage reactPackage) {
      // Appends only; a package cannot be removed once added.
      mPackages.add(reactPackage);
      return this;
    }

    public Builder setBridgeIdleDebugListener(
        NotThreadSafeBridgeIdleDebugListener bridgeIdleDebugListener) {
      // Attached to every catalyst instance the manager creates, not only the first one.
      mBridgeIdleDebugListener = bridgeIdleDebugListener;
      return this;
    }

    /**
     * Required. This must be your {@code Application} instance.
     */
    public Builder setApplication(Application application) {
      // Stored unchecked here; build() asserts it is non-null.
      mApplication = application;
      return this;
    }

    public Builder setCurrentActivity(Activity activity) {
      // Seeds the manager's current activity, which lifecycle callbacks use until the first
      // onHostStart, onHostResume or onHostPause replaces or clears it.
      mCurrentActivity = activity;
      return this;
    }

    public Builder setDefaultHardwareBackBtnHandler(
        DefaultHardwareBackBtnHandler defaultHardwareBackBtnHandler) {
      // Becomes the manager's back button fallback until the first onHostPause clears it or
      // onHostResume replaces it.
      mDefaultHardwareBackBtnHandler = defaultHardwareBackBtnHandler;
      return this;
    }

    /**
     * When {@code true}, developer options such as JS reloading and debugging are enabled.
     * Note you still have to call {@link #showDevOptionsDialog} to show the dev menu,
     * e.g. when the device Menu button is pressed.
     */
    public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
      mUseDeveloperSupport = useDeveloperSupport;
      return this;
    }

    /**
     * Sets the initial lifecycle state of the host. For example, if the host is already resumed at
     * creation time, we wouldn't expect an onResume call until we get an onPause call.
     */
    public Builder setInitialLifecycleState(LifecycleState initialLifecycleState) {
      // The instance manager compares later host callbacks against this state. For example,
      // starting at RESUMED means a new context is resumed as soon as it is set up.
      mInitialLifecycleState = initialLifecycleState;
      return this;
    }

    /**
     * Set the exception handler for all native module calls. If not set, the default
     * {@link DevSupportManager} will be used, which shows a redbox in dev mode and rethrows
     * (crashes the app) in prod mode.
     */
    public Builder setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) {
      // When null, the manager falls back to its dev support manager as the catalyst instance's
      // handler.
      mNativeModuleCallExceptionHandler = handler;
      return this;
    }

    public Builder setJSCConfig(JSCConfig jscConfig) {
      // Null is stored as given; see mJSCConfig for how the manager treats it.
      mJSCConfig = jscConfig;
      return this;
    }

    /**
     * Passed to DevSupportManagerFactory; null is allowed.
     */
    public Builder setRedBoxHandler(@Nullable RedBoxHandler redBoxHandler) {
      mRedBoxHandler = redBoxHandler;
      return this;
    }

    public Builder setUseOldBridge(boolean enable) {
      mUseOldBridge = enable;
      return this;
    }

    /**
     * Instantiates a new {@link ReactInstanceManagerImpl}.
     * Before calling {@code build}, the following must be called:
     * <ul>
     * <li> {@link #setApplication}
     * <li> {@link #setCurrentActivity} if the activity has already resumed
     * <li> {@link #setDefaultHardwareBackBtnHandler} if the activity has already resumed
     * <li> {@link #setJSBundleFile} or {@link #setJSMainModuleName}
     * </ul>
     */
    public ReactInstanceManager build() {
      // Example: with setUseDeveloperSupport(false) and no bundle file, this assertion fails even
      // if a main module name is set.
      Assertions.assertCondition(
          mUseDeveloperSupport || mJSBundleFile != null,
          "JS Bundle File has to be provided when dev support is disabled");

      // Example: developer support on with neither value set passes the first check but fails
      // here.
      Assertions.assertCondition(
          mJSMainModuleName != null || mJSBundleFile != null,
          "Either MainModuleName or JS Bundle File needs to be provided");

      // Writes the default into the builder itself, so a later build() on the same builder reuses
      // that same provider instance.
      if (mUIImplementationProvider == null) {
        // create default UIImplementationProvider if the provided one is null.
        mUIImplementationProvider = new UIImplementationProvider();
      }

      // Both branches pass identical arguments. The Application and the initial lifecycle state
      // are asserted as the arguments are evaluated left to right, so a missing Application is
      // reported first.
      if (mUseOldBridge) {
        // Uses the constructor that takes a RedBoxHandler, so mRedBoxHandler reaches the dev
        // support manager.
        return new ReactInstanceManagerImpl(
            Assertions.assertNotNull(
                mApplication,
                "Application property has not been set with this builder"),
            mCurrentActivity,
            mDefaultHardwareBackBtnHandler,
            mJSBundleFile,
            mJSMainModuleName,
            mPackages,
            mUseDeveloperSupport,
            mBridgeIdleDebugListener,
            Assertions.assertNotNull(mInitialLifecycleState, "Initial lifecycle state was not set"),
            mUIImplementationProvider,
            mNativeModuleCallExceptionHandler,
            mJSCConfig,
            mRedBoxHandler);
      } else {
        // Receives exactly the same arguments as the branch above.
        return new XReactInstanceManagerImpl(
            Assertions.assertNotNull(
                mApplication,
                "Application property has not been set with this builder"),
            mCurrentActivity,
            mDefaultHardwareBackBtnHandler,
            mJSBundleFile,
            mJSMainModuleName,
            mPackages,
            mUseDeveloperSupport,
            mBridgeIdleDebugListener,
            Assertions.assertNotNull(mInitialLifecycleState, "Initial lifecycle state was not set"),
            mUIImplementationProvider,
            mNativeModuleCallExceptionHandler,
            mJSCConfig,
            mRedBoxHandler);
      }
    }
  }
}
