/*
 * Wraps React Native's ShakeDetector in a module that JavaScript turns on and off through
 * startDetect and stopDetect. A started flag makes repeated start or stop calls no-ops. Each
 * detected shake emits "deviceShake" unless one was emitted less than a second earlier.
 */
package com.obdetro.react.modules.shakedetector;

import android.content.Context;
import android.hardware.SensorManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.ShakeDetector;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * A module that supports shake detection regardless of React Native activity life cycle.
 */
public class ShakeDetectorModule extends ReactContextBaseJavaModule {
  public static final String NAME = "ShakeDetector";
  /**
   * Milliseconds of the last emitted shake; starting at 0, the first shake always emits.
   */
  private long mLastShakeTime;
  private boolean mIsShakeDetectorStarted = false;
  private final ShakeDetector mShakeDetector = new ShakeDetector(new ShakeDetector.ShakeListener() {
    @Override
    public void onShake() {
      final long currentTime = System.currentTimeMillis();
      // Throttle example: an emit at 5000 blocks a shake at 5800 (not above 6000), while one at
      // 6001 emits.
      if (currentTime > mLastShakeTime + 1000) {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("deviceShake", null);
        mLastShakeTime = currentTime;
      }
    }
  });

  public ShakeDetectorModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Leaves the detector idle until startDetect is called.
    mShakeDetector.stop();
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void startDetect() {
    if (!mIsShakeDetectorStarted) {
      // The sensor manager is looked up from the application context on every start.
      mShakeDetector.start(
          (SensorManager) getReactApplicationContext().getSystemService(Context.SENSOR_SERVICE));
      mIsShakeDetectorStarted = true;
    }
  }

  @ReactMethod
  public void stopDetect() {
    if (mIsShakeDetectorStarted) {
      mShakeDetector.stop();
      mIsShakeDetectorStarted = false;
    }

  }
}
