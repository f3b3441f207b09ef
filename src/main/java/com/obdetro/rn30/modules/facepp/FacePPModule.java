/*
 * Registers a native face-preview view with React Native and routes script calls to it. Script
 * methods take a view tag, and resolveView turns that tag into the live FacePreviewView through
 * ViewTagResolver, using the context stored by the latest createViewInstance. FaceViewCallback
 * rejects the caller's promise when there is no context or no view. Props are applied to the view
 * directly, except the debug flag, which is a static setting on FaceDataConverter shared by all
 * views. Detection is registered once after the first prop batch and can be restarted or stopped
 * by tag. When React drops a view, it is released and unhooked from lifecycle events.
 */
package com.obdetro.rn30.modules.facepp;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.ViewGroupManager;
import com.obdetro.react.modules.facepp.FaceDataConverter;
import com.obdetro.react.modules.facepp.ViewTagResolver;
import com.obdetro.react.modules.facepp.camera.FacePreviewView;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;

import java.util.Map;

import javax.annotation.Nullable;

public class FacePPModule extends ViewGroupManager<FacePreviewView> {

    static {
        // Runs once when the class is first loaded, before any view is created, and clears the
        // converter's image cache for the application.
        FaceDataConverter.clearImageCache(ApplicationUtil.getApplication());
    }

    /**
     * Set by createViewInstance and shared by every view this manager makes. It stays null until
     * the first view is created, which resolveView checks.
     */
    private ReactContext mReactContext;

    // Runs an action on the face view resolved by tag, rejecting the promise if the view is missing.
    abstract class FaceViewCallback extends ViewTagResolver.Callback<FacePreviewView> {

        /**
         * May be null for calls that return no result, such as start and stop, so every use checks
         * for null first.
         */
        public final Promise promise;

        public FaceViewCallback(Promise promise) {
            this.promise = promise;
        }

        @Override
        public void onViewNotFound(IllegalViewOperationException e) {
            super.onViewNotFound(e);
            if (promise != null) {
                promise.reject("1002", "no_facePPView");
            }
        }

        @Override
        public abstract void onViewResolved(FacePreviewView view);
    }


    private void resolveView(int viewTag, FaceViewCallback callback) {
        if (mReactContext == null) {
            if (callback.promise != null) {
                // Code 1001 means no view has been created yet. Code 1002, from FaceViewCallback,
                // means the context exists but the tag names no face view.
                callback.promise.reject("1001", "no_context");
            }
            return;
        }
        ViewTagResolver.resolve(mReactContext, viewTag, callback);
    }


    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps the native event name topFaceDistinguished to the onFaceDistinguished prop, so a JS
        // handler set under that name receives the view's events.
        return MapBuilder.<String, Object>builder()
                .put("topFaceDistinguished", MapBuilder.of("registrationName", "onFaceDistinguished"))
                .build();
    }

    @ReactMethod
    public void pickImage(int viewTag, final int count, final boolean outputInBase64, final Promise promise) {
        Logger.debug("FacePPModule", "pickImage　");
        resolveView(viewTag, new FaceViewCallback(promise) {
            @Override
            public void onViewResolved(FacePreviewView view) {
                // The promise is handed on to the view, which settles it. This module rejects it
                // only when the view cannot be found.
                view.pickImage(count, outputInBase64, promise);
            }
        });
    }

    @ReactProp(name = "recommendPreviewSize")
    public void setCameraPreviewSize(FacePreviewView view, ReadableMap prop) {
        // Both keys must exist and be numbers. Otherwise the prop update throws rather than
        // passing a partial size.
        if (!prop.hasKey("width") || prop.getType("width") != ReadableType.Number
                || !prop.hasKey("height") || prop.getType("height") != ReadableType.Number) {
            throw new IllegalStateException("没有收到合法的参数width & height");
        }
        // Height is passed as the first argument and width as the second, so {width: 640, height:
        // 480} calls setFrameSize(480, 640). getInt drops any fraction.
        view.setFrameSize(prop.getInt("height"), prop.getInt("width"));
    }

    @ReactProp(name = "debug")
    public void setDebugMode(FacePreviewView view, boolean flag) {
        // The view argument is ignored. The flag is static, so setting it on one view turns image
        // saving on or off for all of them.
        FaceDataConverter.saveImages = flag;
    }

    @ReactProp(name = "distinguishTimeInterval")
    public void setDistinguishTimeInterval(FacePreviewView view, int interval) {
        view.setDistinguishTimeInterval(interval);
    }

    @ReactProp(name = "faceRectangle")
    public void setFaceRectangle(FacePreviewView view, boolean flag) {
        view.setShowFaceDetectRect(flag);
    }

    @ReactMethod
    public void start(int viewTag) {
        Logger.debug("FacePPModule", "start 开始人脸识别　");
        resolveView(viewTag, new FaceViewCallback(null) {
            @Override
            public void onViewResolved(FacePreviewView view) {
                view.register();
            }
        });
    }

    @ReactMethod
    public void stop(int viewTag) {
        Logger.debug("FacePPModule", "stop 停止人脸识别　");
        resolveView(viewTag, new FaceViewCallback(null) {
            @Override
            public void onViewResolved(FacePreviewView view) {
                view.release();
            }
        });
    }

    @Override
    protected FacePreviewView createViewInstance(ThemedReactContext reactContext) {
        // Overwrites the shared context, so with several views the one made last supplies it.
        mReactContext = reactContext;
        FacePreviewView faceView = new FacePreviewView(reactContext);
        // The view receives the host's pause, resume and destroy callbacks. The listener is
        // removed again in onDropViewInstance.
        reactContext.addLifecycleEventListener(faceView);
        return faceView;
    }


    @Override
    protected void onAfterUpdateTransaction(FacePreviewView view) {
        super.onAfterUpdateTransaction(view);
        // Runs after every prop batch, but the init flag limits the automatic register to the
        // first batch, after props such as the preview size have been applied.
        if (!view.isInitialized()) {
            view.setInit(true);
            view.register();
        }
    }

    @Override
    public void onDropViewInstance(FacePreviewView view) {
        super.onDropViewInstance(view);
        // Mirrors createViewInstance: detection is released and the lifecycle listener added there
        // is removed.
        view.release();
        mReactContext.removeLifecycleEventListener(view);
    }

    @Override
    public String getName() {
        // JS refers to this native view by this name, not by the class name.
        return "RNXFaceDistinguishView";
    }
}
