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
import com.obdetro.react.e.a_2;
import com.obdetro.react.modules.facepp.camera.d_2;
import com.obdetro.react.modules.facepp.f_2;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.q_2;

import java.util.Map;

import javax.annotation.Nullable;

public class FacePPModule extends ViewGroupManager<d_2> {

    static {
        // The face library is initialised once per class load, before any view instance exists,
        // using the application context.
        f_2.a(ApplicationUtil.getApplication());
    }

    /**
     * Holds the context of the most recently created view. It stays null until createViewInstance
     * runs, and commands that arrive before then are rejected with "1001".
     */
    private ReactContext mReactContext;

    // Runs an action on the face view resolved by tag, rejecting the promise if the view is missing.
    abstract class FaceViewCallback extends a_2.f_2<d_2> {

        public final Promise promise;

        public FaceViewCallback(Promise promise) {
            this.promise = promise;
        }

        /**
         * Rejects with "1002" only when a promise was supplied. start and stop pass null, so a
         * missing view is not reported back to JS for them.
         */
        @Override
        public void a(IllegalViewOperationException e) {
            super.a(e);
            if (promise != null) {
                promise.reject("1002", "no_facePPView");
            }
        }

        @Override
        public abstract void a(d_2 view);
    }


    /**
     * A null context rejects with "1001" and returns without resolving the view, so the callback's
     * view action never runs.
     */
    private void resolveView(int viewTag, FaceViewCallback callback) {
        if (mReactContext == null) {
            if (callback.promise != null) {
                callback.promise.reject("1001", "no_context");
            }
            return;
        }
        a_2.a(mReactContext, viewTag, callback);
    }


    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.<String, Object>builder()
                .put("topFaceDistinguished", MapBuilder.of("registrationName", "onFaceDistinguished"))
                .build();
    }

    @ReactMethod
    public void pickImage(int viewTag, final int count, final boolean outputInBase64, final Promise promise) {
        q_2.a("FacePPModule", "pickImage　");
        resolveView(viewTag, new FaceViewCallback(promise) {
            @Override
            public void a(d_2 view) {
                view.a(count, outputInBase64, promise);
            }
        });
    }

    @ReactProp(name = "recommendPreviewSize")
    public void setCameraPreviewSize(d_2 view, ReadableMap prop) {
        // Both width and height must be present and numeric, otherwise the prop update throws. The
        // values are passed as height then width, in that order.
        if (!prop.hasKey("width") || prop.getType("width") != ReadableType.Number
                || !prop.hasKey("height") || prop.getType("height") != ReadableType.Number) {
            throw new IllegalStateException("没有收到合法的参数width & height");
        }
        view.a(prop.getInt("height"), prop.getInt("width"));
    }

    @ReactProp(name = "debug")
    public void setDebugMode(d_2 view, boolean flag) {
        // Writes a static flag, so it affects every face view, not just the one being updated.
        f_2.c = flag;
    }

    @ReactProp(name = "distinguishTimeInterval")
    public void setDistinguishTimeInterval(d_2 view, int interval) {
        view.setDistinguishTimeInterval(interval);
    }

    @ReactProp(name = "faceRectangle")
    public void setFaceRectangle(d_2 view, boolean flag) {
        view.setShowFaceDetectRect(flag);
    }

    @ReactMethod
    public void start(int viewTag) {
        q_2.a("FacePPModule", "start 开始人脸识别　");
        resolveView(viewTag, new FaceViewCallback(null) {
            @Override
            public void a(d_2 view) {
                view.b();
            }
        });
    }

    @ReactMethod
    public void stop(int viewTag) {
        q_2.a("FacePPModule", "stop 停止人脸识别　");
        resolveView(viewTag, new FaceViewCallback(null) {
            @Override
            public void a(d_2 view) {
                view.c();
            }
        });
    }

    @Override
    protected d_2 createViewInstance(ThemedReactContext reactContext) {
        mReactContext = reactContext;
        d_2 faceView = new d_2(reactContext);
        reactContext.addLifecycleEventListener(faceView);
        return faceView;
    }


    /**
     * Each view is started only once, after its first prop batch, so that props such as preview
     * size are applied before the first start; the init flag blocks restarts on later updates.
     */
    @Override
    protected void onAfterUpdateTransaction(d_2 view) {
        super.onAfterUpdateTransaction(view);
        if (!view.a()) {
            view.setInit(true);
            view.b();
        }
    }

    /**
     * Recognition is stopped before the lifecycle listener is removed. This uses the shared
     * context field, which is the context of the last created view.
     */
    @Override
    public void onDropViewInstance(d_2 view) {
        super.onDropViewInstance(view);
        view.c();
        mReactContext.removeLifecycleEventListener(view);
    }

    @Override
    public String getName() {
        return "RNXFaceDistinguishView";
    }
}
