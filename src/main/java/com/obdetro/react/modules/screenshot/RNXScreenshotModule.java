/*
 * Forwards screenshot events to JavaScript. One listener instance is registered with the shared
 * ScreenShotListenerManager when the module initializes and is removed when the React instance is
 * destroyed. Each shot emits "RNXUserDidTakeScreenshot" with no payload.
 */
package com.obdetro.react.modules.screenshot;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evsafen.sdk.utils.Logger;

public class RNXScreenshotModule extends ReactContextBaseJavaModule {
    private static final String TAG = "RNXScreenshotModule";

    /**
     * The same instance is passed to both addListener and removeListener, so removal matches the
     * registration.
     */
    private ScreenShotListenerManager.ScreenShotListener mOnScreenShotListener = new ScreenShotListenerManager.ScreenShotListener() {
        @Override
        public void onShot(String imagePath) {
            // The image path only goes to the log and is not sent to JavaScript.
            Logger.reportError(TAG, "onShot:" + imagePath);
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("RNXUserDidTakeScreenshot", null);
        }
    };

    public RNXScreenshotModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXScreenshotManager";
    }


    @Override
    public void initialize() {
        ScreenShotListenerManager.getInstance().addListener(mOnScreenShotListener);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Unregistering here stops emits into a torn-down React context.
        ScreenShotListenerManager.getInstance().removeListener(mOnScreenShotListener);
    }
}
