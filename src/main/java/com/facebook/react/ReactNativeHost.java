/**
 * Copyright (c) 2015-present, Facebook, Inc.
 * All rights reserved.
 *
 * This source code is licensed under the BSD-style license found in the
 * LICENSE file in the root directory of this source tree. An additional grant
 * of patent rights can be found in the PATENTS file in the same directory.
 */

// React Native 0.30.0's ReactNativeHost as the app's fork of it has it: createReactInstanceManager(ReactIniter)
// makes the host's manager for a project (its context is then created for that initer).
package com.facebook.react;

import javax.annotation.Nullable;

import java.util.List;

import android.app.Application;

import com.facebook.infer.annotation.Assertions;
import com.obdetro.react.init.ReactIniter;

/**
 * Simple class that holds an instance of {@link ReactInstanceManager}. This can be used in your
 * {@link Application class} (see {@link ReactApplication}), or as a static field.
 */
public abstract class ReactNativeHost {

  private final Application mApplication;
  /**
   * Null until the first getReactInstanceManager or createReactInstanceManager(ReactIniter) call,
   * and null again after clear. Every method here reads or writes this one field, so the host
   * holds at most one manager at a time.
   */
  private @Nullable ReactInstanceManager mReactInstanceManager;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  /**
   * Get the current {@link ReactInstanceManager} instance, or create one.
   */
  public ReactInstanceManager getReactInstanceManager() {
    // Lazy creation: the first call builds the manager through the overridable factory. Later
    // calls return that same object until clear resets the field to null.
    if (mReactInstanceManager == null) {
      mReactInstanceManager = createReactInstanceManager();
    }
    return mReactInstanceManager;
  }

  /**
   * Get whether this holder contains a {@link ReactInstanceManager} instance, or not. I.e. if
   * {@link #getReactInstanceManager()} has been called at least once since this object was created
   * or {@link #clear()} was called.
   */
  public boolean hasInstance() {
    return mReactInstanceManager != null;
  }

  /**
   * Destroy the current instance and release the internal reference to it, allowing it to be GCed.
   */
  public void clear() {
    // This guard means clear does nothing when no manager is held, so a repeated clear, or one
    // before any creation, is harmless.
    if (mReactInstanceManager != null) {
      mReactInstanceManager.destroy();
      // Dropping the reference after destroy makes the next getReactInstanceManager build a new
      // manager instead of returning the destroyed one.
      mReactInstanceManager = null;
    }
  }

  /**
   * Creates this host's instance manager for the initer's project; see
   * {@link ReactInstanceManager#createReactContextInBackground(ReactIniter)}.
   */
  public ReactInstanceManager createReactInstanceManager(ReactIniter initer) {
    // Builds a fresh manager with the no-argument factory and stores it as the held instance, so
    // later getReactInstanceManager calls return this one rather than building another.
    mReactInstanceManager = createReactInstanceManager();
    return mReactInstanceManager;
  }

  protected ReactInstanceManager createReactInstanceManager() {
    // The main module name and developer-support flag come from the overridable hooks below, so
    // subclasses shape the manager without touching this builder chain; the manager starts in the
    // BEFORE_CREATE lifecycle state.
    ReactInstanceManager.Builder builder = ReactInstanceManager.builder()
      .setUseOldBridge(true)
      .setApplication(mApplication)
      .setJSMainModuleName(getJSMainModuleName())
      .setUseDeveloperSupport(getUseDeveloperSupport())
      .setInitialLifecycleState(LifecycleState.BEFORE_CREATE);

    // Packages are added in the order getPackages returns them.
    for (ReactPackage reactPackage : getPackages()) {
      builder.addPackage(reactPackage);
    }

    // A non-null bundle file path wins; otherwise the asset name is used. With the defaults here,
    // getJSBundleFile returns null, so the builder gets the asset "index.android.bundle".
    String jsBundleFile = getJSBundleFile();
    if (jsBundleFile != null) {
      builder.setJSBundleFile(jsBundleFile);
    } else {
      // assertNotNull fails if a subclass returns null for both the bundle file and the asset
      // name.
      builder.setBundleAssetName(Assertions.assertNotNull(getBundleAssetName()));
    }

    return builder.build();
  }

  /**
   * Returns the name of the main module. Determines the URL used to fetch the JS bundle
   * from the packager server. It is only used when dev support is enabled.
   * This is the first file to be executed once the {@link ReactInstanceManager} is created.
   * e.g. "index.android"
   */
  protected String getJSMainModuleName() {
    // Default used to build the packager URL when developer support is on; override it to load a
    // different entry module.
    return "index.android";
  }

  /**
   * Returns a custom path of the bundle file. This is used in cases the bundle should be loaded
   * from a custom path. By default it is loaded from Android assets, from a path specified
   * by {@link getBundleAssetName}.
   * e.g. "file://sdcard/myapp_cache/index.android.bundle"
   */
  protected @Nullable String getJSBundleFile() {
    return null;
  }

  /**
   * Returns the name of the bundle in assets. If this is null, and no file path is specified for
   * the bundle, the app will only work with {@code getUseDeveloperSupport} enabled and will
   * always try to load the JS bundle from the packager server.
   * e.g. "index.android.bundle"
   */
  protected @Nullable String getBundleAssetName() {
    // This asset name is reached only when getJSBundleFile returns null.
    return "index.android.bundle";
  }

  /**
   * Returns whether dev mode should be enabled. This enables e.g. the dev menu.
   */
  protected abstract boolean getUseDeveloperSupport();

  /**
   * Returns a list of {@link ReactPackage} used by the app.
   * You'll most likely want to return at least the {@code MainReactPackage}.
   * If your app uses additional views or modules besides the default ones,
   * you'll want to include more packages here.
   */
  protected abstract List<ReactPackage> getPackages();
}
