/*
 * JavaScript executor whose setup is native. The static block runs the bridge's native
 * initialization before any instance exists. Each constructor hands its config map to the native
 * initialize, and Factory builds one executor per call.
 */
package com.obdetro.react.v8executor;

import com.facebook.react.bridge.JavaScriptExecutor;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.WritableNativeMap;
import com.evsafen.sdk.annotation.Keep;

@Keep
public class V8JavaScriptExecutor extends JavaScriptExecutor {

  static {
    ReactBridge.staticInit();
  }

  public V8JavaScriptExecutor(WritableNativeMap v8Config) {
    initialize(v8Config);
  }

  private native void initialize(WritableNativeMap v8Config);


  public static class Factory implements JavaScriptExecutor.Factory {

    @Override
    public JavaScriptExecutor create(WritableNativeMap v8Config) throws Exception {
      return new V8JavaScriptExecutor(v8Config);
    }
  }
}
