/*
 * Shows a camera preview with a face-rectangle overlay and reports tracked faces to JavaScript as
 * events. Construction inflates the layout and creates the tracker, its callback and a
 * single-thread executor. register() requests the camera, and onCameraGranted starts tracking with
 * the current interval and rect option. Each completed track caches the frame's image under a
 * rising id, evicting the oldest past ten, and dispatches a FaceEvent carrying that id. pickImage
 * later removes that id from the cache and either discards the image or saves it to a file.
 */
package com.obdetro.react.modules.facepp.camera;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.obdetro.react.modules.facepp.FaceDataConverter;
import com.obdetro.react.modules.facepp.FaceEvent;
import com.obdetro.react.modules.facepp.FaceFrameData;
import com.obdetro.react.modules.facepp.FaceTrackCallback;
import com.obdetro.react.modules.facepp.FaceTrackOption;
import com.obdetro.react.modules.facepp.FaceTracker;
import com.obdetro.react.utils.CameraManager;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import megvii.megfaceandroid.MegfaceFace;
import res.R;

public class FacePreviewView extends RelativeLayout implements LifecycleEventListener, CameraManager.CameraClient {
    private static final String TAG = FacePreviewView.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = true;
    /**
     * Upper bound on cachedFaces. With ten cached, the next track evicts the oldest before adding,
     * so an id older than the last ten tracks gets the 404 rejection in pickImage.
     */
    private static final int MAX_CACHED_IMAGES = 10;

    private FaceTrackCallback trackCallback;
    private FaceTracker faceTracker;
    private CameraPreview preview;

    private FrameLayout faceContainer;
    private Context context;
    /**
     * Number of pooled views marked busy in the current showFaces pass; resetWorkers sets it back
     * to zero.
     */
    private int drawnFaceCount = 0;

    /**
     * Drawable resource passed to each newly created FaceRectView; views already in the pool keep
     * the value they were built with.
     */
    private int resourceId = 0;
    /**
     * Worker ids are 1-based and contiguous (1..n), so resetWorkers and getWorkerId can scan by
     * index and 0 can mean no free view.
     */
    private SparseBooleanArray workerBusy = new SparseBooleanArray();
    /**
     * Pool of at most five reusable overlay views, keyed by the same ids as workerBusy.
     */
    private SparseArray<FaceRectView> workerViews = new SparseArray<>(5);
    private boolean showFaceRect = false;
    private int distinguishTimeInterval = 0;

    /**
     * Last id handed out; it is pre-incremented before each put, so the first cached image gets id
     * 1.
     */
    private int imageIdCounter;
    /**
     * Insertion-ordered, so the first key is always the oldest image, which evictOldestImage
     * relies on.
     */
    private LinkedHashMap<Integer, megvii.megfaceandroid.a.c_2> cachedFaces = new LinkedHashMap<>();

    /**
     * Runs cache updates, event dispatch and image saving one after another. After shutdown, new
     * track results are dropped and pickImage rejects with 1003.
     */
    private ExecutorService executor;

    private boolean initialized = false;

    private ReactContext reactContext;

    public FacePreviewView(ReactContext context) {
        super(context);
        this.reactContext = context;
        // A pool of one thread means cachedFaces and imageIdCounter are only touched by that
        // thread, so puts, evictions and removals never overlap.
        this.executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.NORM_PRIORITY);
                t.setName("FacePPModule-" + r.hashCode());
                return t;
            }
        });
        initView(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.info("track", "MVCameraPreview onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Tasks already submitted still run, but onTrackCompleted stops submitting and pickImage
        // rejects from here on.
        executor.shutdown();
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_mv_camera_preview, this, true);
        preview = (CameraPreview) findViewById(R.id.preview);
        faceContainer = (FrameLayout) findViewById(R.id.face_container);
        // The tracker and callback exist from construction on, which setFrameSize,
        // setDistinguishTimeInterval and release depend on since they dereference faceTracker.
        initFaceTracker();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Redraws the overlay by marking all pooled views free, growing the pool toward the needed
     * count up to five, then giving one free view to each rect in order. With 7 rects and an empty
     * pool, five views get ids 1..5 and the first five rects are drawn. At the sixth rect
     * getWorkerId yields 0, which has no view, so the method returns.
     */
    public void showFaces(List<RectF> faceRects, int width, int height) {
        // Clearing first means a null or empty list leaves no stale rectangles on screen.
        faceContainer.removeAllViews();

        if (faceRects == null || faceRects.size() == 0) {
            return;
        }

        // 重置每个view的状态为false（不占用）
        resetWorkers();

        //根据所需最大人脸数，添加view到队列中，最好然后使用的时候更改然来复用view，而不是不停的new对象
        for (int i = 0; i < (faceRects.size() - getWaitingCount()) && 5 > workerViews.size(); i++) {
            // Each new view is sized from the preview's current measured size.
            FaceRectView faceView = new FaceRectView(context, preview.getMeasuredWidth(), preview.getMeasuredHeight(), resourceId);
            // Ids continue from the pool size, keeping them contiguous from 1.
            int worderId = workerViews.size() + 1;
            workerViews.append(worderId, faceView);
            workerBusy.append(worderId, false);
        }

        for (RectF rect : faceRects) {
            int id = getWorkerId();
            FaceRectView worker = workerViews.get(id);
            if (worker != null) {
                // Marking the view busy before the next getWorkerId call keeps two rects off the
                // same view.
                workerBusy.put(id, true);
                drawnFaceCount++;
                worker.updateFaceRect(rect, width, height);
                faceContainer.addView(worker);
            } else {
                // Pool exhausted: the remaining rects are not drawn and invalidate is skipped.
                return;
            }
        }
        invalidate();
    }

    /**
     * 重置每个view的占用状态
     */
    private void resetWorkers() {
        // Scans ids 1..size to match the 1-based keys.
        for (int i = 1; i < workerBusy.size() + 1; i++) {
            workerBusy.put(i, false);
        }
        drawnFaceCount = 0;
    }

    /**
     * 未占用的view数目
     */
    private int getWaitingCount() {
        // Right after resetWorkers this equals the pool size, because drawnFaceCount is zero.
        return workerBusy.size() - drawnFaceCount;
    }

    /**
     * 返回第一个未占用view的id，没有则返回0
     */
    private int getWorkerId() {
        // Stays 0 when every view is busy; workerViews has no entry at 0, so the caller gets null.
        int id = 0;
        for (int i = 1; i < workerBusy.size() + 1; i++) {
            if (workerBusy.get(i) == false) {
                id = i;
                break;
            }
        }
        return id;
    }

    public CameraPreview getCameraPreview() {
        return preview;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * onTrackCompleted moves its work onto the executor. onTrackFailed dispatches at once on the
     * calling thread, with image id -1 and an empty face array.
     */
    private void initFaceTracker() {
        faceTracker = new FaceTracker();
        trackCallback = new FaceTrackCallback() {
            @Override
            public void onTrackCompleted(final List<MegfaceFace> faces, FaceFrameData faceFrameData,
                                         final megvii.megfaceandroid.a.c_2 frameData,
                                         final megvii.megfaceandroid.a.c_2 imageData) {
                if (!executor.isShutdown()) {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Evicting before the put keeps the cache at ten or fewer. With ids
                            // 1..10 cached, id 1 is removed and 11 is added.
                            if (cachedFaces.size() >= MAX_CACHED_IMAGES) {
                                evictOldestImage(cachedFaces);
                            }

                            // The event below reads imageIdCounter after this increment, so the id
                            // JavaScript receives is the cache key it must pass back to pickImage.
                            cachedFaces.put(++imageIdCounter, imageData);
                            Logger.info(TAG, String.format("onTrackCompleted put image width id %d and current cached size is %d",
                                    imageIdCounter, cachedFaces.size()));

                            // The event carries this view's id, so React routes it to this
                            // component.
                            FaceEvent faceEvent = new FaceEvent(FacePreviewView.this.getId(), imageIdCounter,
                                    FaceDataConverter.convertFaces(faces, frameData, imageData, FacePreviewView.this.getCameraPreview()),
                                    imageData.b, imageData.c);

                            ReactContext reactContext = FacePreviewView.this.reactContext;
                            reactContext.getNativeModule(UIManagerModule.class)
                                    .getEventDispatcher().dispatchEvent(faceEvent);

                        }
                    });
                }
            }

            @Override
            public void onTrackFailed() {
                FaceEvent faceEvent = new FaceEvent(FacePreviewView.this.getId(), -1, Arguments.createArray());

                reactContext.getNativeModule(UIManagerModule.class)
                        .getEventDispatcher().dispatchEvent(faceEvent);
            }
        };
    }

    /**
     * Removes the first key in iteration order, which in an insertion-ordered map is the earliest
     * put; an empty map is left unchanged.
     */
    private void evictOldestImage(LinkedHashMap hashMap) {
        if (hashMap.size() > 0) {
            Object firstKey = hashMap.keySet().iterator().next();
            hashMap.remove(firstKey);
        }
    }


    /**
     * Tracking does not begin here; it starts in onCameraGranted once the camera is granted.
     */
    public void register() {
        CameraManager.requestCamera(this);
    }

    /**
     * The face rect drawable is chosen from showFaceRect at start time, so changing that flag
     * later has no effect until tracking is started again. The interval is applied again here so a
     * value set before the grant is used.
     */
    private void startTracking() {
        FaceTrackOption.Builder builder = new FaceTrackOption.Builder();
        if (showFaceRect) {
            builder.setFaceRectResource(R.drawable.face_rect);
        }
        FaceTrackOption option = builder
                .setRecognizeEnabled(false)
                .setTrackEnabled(true)
                .build();
        faceTracker.setInterval(distinguishTimeInterval);
        faceTracker.startTrackingWithOption(ApplicationUtil.getApplication(), FacePreviewView.this, option, trackCallback);
    }

    /**
     * Runs on the executor, so the removal is ordered after any pending cache puts. Both branches
     * remove the id, so each image can be picked once. A discard always rejects with 1004. A save
     * resolves with the file URI string, or an empty string if saving threw an IOException.
     */
    public void pickImage(final int imageId, final boolean save, final Promise promise) {
        if (executor.isShutdown()) {
            promise.reject("1003", "service_is_shutdown");
        } else {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    Uri uri = null;
                    if (!save) {
                        cachedFaces.remove(imageId);
                        Logger.info(TAG, "丢弃图片ImageId：" + imageId);
                        promise.reject("1004", "丢弃图片ImageId：" + imageId);
                    } else {
                        Logger.info(TAG, "保存图片ImageId：" + imageId);
                        megvii.megfaceandroid.a.c_2 imageData = cachedFaces.remove(imageId);
                        if (imageData == null) {
                            Logger.info(TAG, "js selected face image data is null for image id " + imageId);
                            promise.reject("404", "找不到FaceData");
                        } else {
                            try {
                                long startMillis = System.currentTimeMillis();
                                uri = FaceDataConverter.saveToFile(getContext(), imageData, null);
                                long endMillis = System.currentTimeMillis();
                                Logger.info(TAG, String.format("pickImage 保存图片耗时:%dms", (endMillis-startMillis)));
                            } catch (IOException e) {
                                Logger.info(TAG, "pickImage has exception when save bitmap to File msg:" + e.getMessage());
                                e.printStackTrace();
                            }
                            // A failed save still resolves, with an empty string, rather than
                            // rejecting.
                            String url = uri == null ? "" : uri.toString();
                            promise.resolve(url);
                        }
                    }
                }
            });
        }
    }

    public void setFrameSize(int width, int height) {
        // 传给tracker时width与height互换
        faceTracker.setPreviewHeight(width);
        faceTracker.setPreviewWidth(height);
    }

    /**
     * Stops the tracker before handing the camera back; the executor is shut down only on detach.
     */
    public void release() {
        faceTracker.stopTracking();
        CameraManager.releaseCamera(this);
    }

    public void setShowFaceDetectRect(boolean showFaceRect) {
        this.showFaceRect = showFaceRect;
    }

    /**
     * Applied to the running tracker at once, and again whenever startTracking runs.
     */
    public void setDistinguishTimeInterval(int distinguishTimeInterval) {
        this.distinguishTimeInterval = distinguishTimeInterval;
        faceTracker.setInterval(this.distinguishTimeInterval);
    }

    /**
     * The host lifecycle hooks are empty: pause and destroy do not stop tracking, which only
     * release does.
     */
    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public void onCameraGranted(boolean succeeded) {
        // A refused camera leaves tracking unstarted.
        if (succeeded) {
            startTracking();
        }
    }

    @Override
    public String getBizName() {
        return "Biz-人脸识别";
    }

    /**
     * Set from outside through setInit and never read within this class.
     */
    public boolean isInitialized() {
        return this.initialized;
    }

    public void setInit(boolean initialized) {
        this.initialized = initialized;
    }

}
