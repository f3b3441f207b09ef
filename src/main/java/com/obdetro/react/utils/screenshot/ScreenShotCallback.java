/*
 * Bridges the screenshot SDK's result callback to a React Native Promise held for one request.
 * onSuccess resolves with the saved file path, and onError maps the three handled error codes to
 * reject codes "107", "110" and "111" with the SDK's error text. Both paths then write a log line.
 */
package com.obdetro.react.utils.screenshot;

import com.facebook.react.bridge.Promise;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ScreenShotTools;
import com.evsafen.sdk.utils.ScreenShotUtil;

public class ScreenShotCallback implements ScreenShotUtil.ScreenShotCallback {
  private Promise promise;

  public ScreenShotCallback(Promise promise) {
    this.promise = promise;
  }

  @Override public void onSuccess(String filePath) {
    promise.resolve(filePath);
    Logger.info("screenshot", "success:" + filePath);
  }

  @Override public void onError(ScreenShotTools.ErrorCode errorCode, String errorInfo, Exception t) {
    switch (errorCode) {
      case ScreenShotFailed:
        promise.reject("107", errorInfo);
        break;
      case SaveImageToSystemPhotoFailed:
        promise.reject("110", errorInfo);
        break;
      case SaveImageToCacheFailed:
        promise.reject("111", errorInfo);
        break;
    }

    Logger.info("screenshot", "error:" + errorInfo);
  }
}
