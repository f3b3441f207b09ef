/**
 * Copyright (c) 2015-present, Facebook, Inc.
 * All rights reserved.
 *
 * This source code is licensed under the BSD-style license found in the
 * LICENSE file in the root directory of this source tree. An additional grant
 * of patent rights can be found in the PATENTS file in the same directory.
 */

// React Native 0.30.0's JSBundleLoader as the app's fork of it has it: loadScript gives back what the
// bridge gives (the code cache of a script loaded from bytes, else null), and
// createBundleFromBytesWithCodeCache loads a script held in memory with its code cache.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

import android.content.Context;

/**
 * A class that stores JS bundle information and allows {@link CatalystInstance} to load a correct
 * bundle through {@link ReactBridge}.
 */
public abstract class JSBundleLoader {

  /**
   * This loader is recommended one for release version of your app. In that case local JS executor
   * should be used. JS bundle will be read from assets directory in native code to save on passing
   * large strings from java to native memory.
   */
  public static JSBundleLoader createFileLoader(
      final Context context,
      final String fileName) {
    return new JSBundleLoader() {
      @Override
      public Object loadScript(ReactBridge bridge) {
        if (fileName.startsWith("assets://")) {
          bridge.loadScriptFromAssets(context.getAssets(), fileName.replaceFirst("assets://", ""));
        } else {
          bridge.loadScriptFromFile(fileName, "file://" + fileName);
        }
        // Only the loader that runs bytes with a code cache returns anything. Files and assets
        // always yield null here.
        return null;
      }

      @Override
      public String getSourceUrl() {
        return (fileName.startsWith("assets://") ? "" : "file://") + fileName;
      }
    };
  }

  /**
   * This loader is used when bundle gets reloaded from dev server. In that case loader expect JS
   * bundle to be prefetched and stored in local file. We do that to avoid passing large strings
   * between java and native code and avoid allocating memory in java to fit whole JS bundle in it.
   * Providing correct {@param sourceURL} of downloaded bundle is required for JS stacktraces to
   * work correctly and allows for source maps to correctly symbolize those.
   */
  public static JSBundleLoader createCachedBundleFromNetworkLoader(
      final String sourceURL,
      final String cachedFileLocation) {
    return new JSBundleLoader() {
      @Override
      public Object loadScript(ReactBridge bridge) {
        // The script is read from the local copy, but it is reported under sourceURL so that stack
        // traces and source maps refer to the server URL rather than the cache path.
        bridge.loadScriptFromFile(cachedFileLocation, sourceURL);
        return null;
      }

      @Override
      public String getSourceUrl() {
        return sourceURL;
      }
    };
  }

  /**
   * This loader is used when proxy debugging is enabled. In that case there is no point in fetching
   * the bundle from device as remote executor will have to do it anyway.
   *
   * @param proxySourceURL the URL to load the JS bundle from in the JavaScript proxy
   * @param realSourceURL the URL to report as the source URL, e.g. for asset loading
   */
  public static JSBundleLoader createRemoteDebuggerBundleLoader(
      final String proxySourceURL,
      final String realSourceURL) {
    return new JSBundleLoader() {
      @Override
      public Object loadScript(ReactBridge bridge) {
        // No local file name is given, only the proxy URL, so nothing is read on the device by
        // this call.
        bridge.loadScriptFromFile(null, proxySourceURL);
        return null;
      }

      @Override
      public String getSourceUrl() {
        // The URL returned here is realSourceURL, not the proxy URL handed to the bridge.
        return realSourceURL;
      }
    };
  }

  /**
   * Loads a script held in memory, with the code cache made when it last ran (or null); the
   * loader's loadScript gives back the bridge's new code cache for the script, or null.
   */
  public static JSBundleLoader createBundleFromBytesWithCodeCache(
      final byte[] script,
      final String sourceURL,
      final @Nullable byte[] codeCache) {
    return new JSBundleLoader() {
      @Override
      public Object loadScript(ReactBridge bridge) {
        // Whatever the bridge returns is passed straight back: the new cache bytes, or null. On a
        // first run codeCache itself may be null.
        return bridge.loadScriptFromBytesWithCodeCache(script, sourceURL, codeCache);
      }

      @Override
      public String getSourceUrl() {
        return sourceURL;
      }
    };
  }

  /**
   * The result is null for every loader here except the bytes-with-code-cache one, where it is a
   * byte[] or null. Callers that want the cache must cast it.
   */
  public abstract Object loadScript(ReactBridge bridge);
  public abstract String getSourceUrl();
}
