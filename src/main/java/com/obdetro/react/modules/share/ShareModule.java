/*
 * Exposes sharing to JavaScript as a React module. Each call first finds an Activity and a
 * `SHARE_MEDIA` value, and rejects its promise and stops if either is missing. The three WeChat
 * targets go to `WXShareHelper` after `WXApiHolder.initIfNeed`. QQ, QZone and Sina are built into
 * a Umeng `ShareAction`, whose listener settles the promise. Promises wait in `mShareSet` under
 * `mShareLock` from `onStart` until a callback, or the 7-second sweep started on host resume,
 * removes and settles them. Because every removal checks membership under the lock, these paths
 * settle each promise at most once.
 */
package com.obdetro.react.modules.share;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.wxshare.WXShareHelper;
import com.obdetro.react.wxapi.WXApiHolder;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.Logger;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

public class ShareModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    public static final String TAG = "ShareModule";

    /**
     * Guards `mShareSet`. The SDK listener callbacks and the main-thread timeout `Runnable` both
     * check and remove from the set, and the `contains`-then-`remove` pair must happen as one step
     * so two paths cannot both settle one promise.
     */
    private final Object mShareLock = new Object();
    /**
     * Holds the promises of Umeng shares whose `onStart` has fired and that no callback or timeout
     * has settled yet.
     */
    private Set<Promise> mShareSet = new HashSet<Promise>();
    /**
     * Bound to the main looper, so the delayed timeout sweep runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public ShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers for host lifecycle events. `onHostResume` is the only shown path that
        // schedules the timeout sweep, so this registration is what lets pending shares time out.
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "ShareManager";
    }

    @ReactMethod
    public void share(String shareType, final String type, ReadableMap params, final Promise promise) {
        Activity currentActivity = handleCurrentActivity(promise);
        if (currentActivity == null) {
            return;
        }

        final SHARE_MEDIA media = handleShareMedia(shareType, promise);
        if (media == null) {
            return;
        }

        // WeChat, moments and favourites return here after `WXShareHelper` takes the promise, so
        // the Umeng branch below never sees them.
        if (isWx(media)) {
            WXApiHolder.initIfNeed(getReactApplicationContext());
            WXShareHelper.INSTANCE.share(shareType, type, params, promise);
            return;
        } else if (media == SHARE_MEDIA.QQ || media == SHARE_MEDIA.QZONE
                || media == SHARE_MEDIA.WEIXIN || media == SHARE_MEDIA.WEIXIN_CIRCLE
                || media == SHARE_MEDIA.WEIXIN_FAVORITE || media == SHARE_MEDIA.SINA) {
            // The installed check runs before the support check, so a missing app yields code `0`
            // rather than `1`.
            boolean isInstalled = UMShareAPI.get(getReactApplicationContext()).isInstall(currentActivity, media);
            if (!isInstalled) {
                promise.reject("0", "Unsupported share type " + shareType);
                return;
            }

            boolean isSupported = UMShareAPI.get(getReactApplicationContext()).isSupport(currentActivity, media);
            if (!isSupported) {
                promise.reject("1", "Unsupported share type " + shareType);
                return;
            }

            ShareAction action = new ShareAction(currentActivity).setPlatform(media);

            // Each case either attaches content to `action` and breaks, or rejects with `4` or `2`
            // and returns before any listener is set or `share()` is called.
            switch (type) {
                case "image":
                    if (!params.hasKey("imageUrl")) {
                        promise.reject("4", "Missing necessary param imageUrl");
                        return;
                    }
                    String imageUrl = params.getString("imageUrl");
                    UMImage umImage = new UMImage(getReactApplicationContext(), imageUrl);

                    // Matched ignoring case, so `quality` or `Scale` both work. Any other value is
                    // ignored, and the `UMImage` keeps whatever style it was built with.
                    if (params.hasKey("compressStyle")) {
                        String style = params.getString("compressStyle");
                        if ("QUALITY".equalsIgnoreCase(style)) {
                            umImage.g = UMImage.CompressStyle.QUALITY;
                        } else if ("SCALE".equalsIgnoreCase(style)) {
                            umImage.g = UMImage.CompressStyle.SCALE;
                        }
                    }

                    action.withMedia(umImage);
                    // For an image share, `text` is optional and travels alongside the image.
                    if (params.hasKey("text")) {
                        action.withText(params.getString("text"));
                    }
                    break;
                case "text":
                    if (!params.hasKey("text")) {
                        promise.reject("4", "Missing necessary param text");
                        return;
                    }
                    action.withText(params.getString("text"));
                    break;
                case "link":
                    if (!params.hasKey("linkUrl")) {
                        promise.reject("4", "Missing necessary param linkUrl");
                        return;
                    }
                    String linkUrl = params.getString("linkUrl");
                    UMWeb web = new UMWeb(linkUrl);
                    // A thumb is optional for links except on SINA. For example, a `linkUrl`
                    // without `thumb` goes ahead for QQ but is rejected with `4` for SINA.
                    if (params.hasKey("thumb")) {
                        String thumb = params.getString("thumb");
                        web.a(new UMImage(getReactApplicationContext(), thumb));
                    } else if (media == SHARE_MEDIA.SINA) {
                        promise.reject("4", "Missing necessary param thumb in sina");
                        return;
                    }

                    if (params.hasKey("title")) {
                        web.b(params.getString("title"));
                    }
                    if (params.hasKey("description")) {
                        web.a(params.getString("description"));
                    }
                    action.withMedia(web);
                    break;
                case "mini_program":
                    // `webpageUrl`, `username` and `thumb` are all required and checked in that
                    // order, so the first one missing decides the message.
                    if (!params.hasKey("webpageUrl")) {
                        promise.reject("4", "Missing necessary param miniProgrameWebPageUrl");
                        return;
                    }
                    if (!params.hasKey("username")) {
                        promise.reject("4", "Missing necessary param userName");
                        return;
                    }
                    if (!params.hasKey("thumb")) {
                        promise.reject("4", "Missing necessary param thumb");
                        return;
                    }
                    UMMin miniProgram = new UMMin(params.getString("webpageUrl"));
                    File img;
                    try {
                        img = new File(URI.create(params.getString("thumb")));
                    } catch (IllegalArgumentException e) {
                        promise.reject("4", "Illegal thumb param: " + params.getString("thumb"));
                        return;
                    }
                    // A well-formed file URI is still rejected when it names a directory or a path
                    // that does not exist.
                    if (!img.isFile()) {
                        promise.reject("4", "Illegal thumb param: " + img.getAbsolutePath());
                        return;
                    }
                    miniProgram.a(new UMImage(getReactApplicationContext(), img));
                    miniProgram.c(params.getString("username"));
                    if (params.hasKey("title")) {
                        miniProgram.b(params.getString("title"));
                    }
                    if (params.hasKey("description")) {
                        miniProgram.a(params.getString("description"));
                    }
                    if (params.hasKey("path")) {
                        miniProgram.d(params.getString("path"));
                    }

                    action.withMedia(miniProgram);
                    break;
                case "music":
                case "video":
                // Music, video and any unknown type all end in the same `2` rejection.
                default:
                    promise.reject("2", "type " + type + " not supported yet");
                    return;
            }

            // The listener captures this call's `promise`, so concurrent shares each track and
            // settle their own entry in `mShareSet`.
            action.setCallback(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA platform) {
                    Logger.error(TAG, "onStart: " + platform.getClass().getName());
                    // Adding the promise here is what lets `onResult`, `onError`, `onCancel` and
                    // the timeout sweep find it. Those paths skip any promise that is not in the
                    // set.
                    synchronized (mShareLock) {
                        mShareSet.add(promise);
                    }
                }

                @Override
                public void onResult(SHARE_MEDIA platform) {
                    Logger.error(TAG, "onResult: " + platform.getClass().getName());
                    synchronized (mShareLock) {
                        // Checking and removing under one lock means the first of result, error,
                        // cancel or timeout is the only one to settle the promise.
                        if (mShareSet.contains(promise)) {
                            mShareSet.remove(promise);
                            promise.resolve("success");
                            Logger.error(TAG, "Share Success");
                        }
                    }
                }

                @Override
                public void onError(SHARE_MEDIA platform, Throwable t) {
                    Logger.error(TAG, "onError: " + platform.getClass().getName() + "__" + t.getMessage());
                    synchronized (mShareLock) {
                        if (mShareSet.contains(promise)) {
                            mShareSet.remove(promise);
                            // SDK failures reject with `5`, carrying the throwable's message,
                            // which may be null.
                            promise.reject("5", t.getMessage());
                            Logger.error(TAG, "Share Error");
                        }
                    }
                }

                @Override
                public void onCancel(SHARE_MEDIA platform) {
                    Logger.error(TAG, "onCancel: " + platform.getClass().getName());
                    synchronized (mShareLock) {
                        if (mShareSet.contains(promise)) {
                            mShareSet.remove(promise);
                            // A cancel resolves rather than rejects. JavaScript tells it from a
                            // completed share by the value: `cancel` against `success`.
                            promise.resolve("cancel");
                            Logger.error(TAG, "Share Cancel");
                        }
                    }
                }
            });

            // `share()` only starts the flow. The promise is settled later by the listener or the
            // timeout sweep, not by this method.
            action.share();
            return;
        }

        // Reached for any platform that converts to a `SHARE_MEDIA` but is neither a WeChat target
        // nor in the list above.
        promise.reject("3", "Unsupported share type " + shareType);
    }

    @ReactMethod
    public void isInstalled(String shareType, Promise promise) {
        Activity currentActivity = handleCurrentActivity(promise);
        if (currentActivity == null) {
            return;
        }

        SHARE_MEDIA media = handleShareMedia(shareType, promise);
        if (media == null) {
            return;
        }

        if (isWx(media)) {
            WXApiHolder.initIfNeed(getReactApplicationContext());
            promise.resolve(WXShareHelper.INSTANCE.isWeChatInstalled());
            return;
        }
        boolean result = UMShareAPI.get(getReactApplicationContext()).isInstall(currentActivity, media);
        promise.resolve(result);
    }

    @ReactMethod
    public void isSupported(String shareType, Promise promise) {
        Activity currentActivity = handleCurrentActivity(promise);
        if (currentActivity == null) {
            return;
        }

        SHARE_MEDIA media = handleShareMedia(shareType, promise);
        if (media == null) {
            return;
        }
        if (isWx(media)) {
            WXApiHolder.initIfNeed(getReactApplicationContext());
            promise.resolve(WXShareHelper.INSTANCE.supportsShareApi());
            return;
        }

        boolean isSupported = UMShareAPI.get(getReactApplicationContext()).isSupport(currentActivity, media);
        promise.resolve(isSupported);
    }

    private SHARE_MEDIA handleShareMedia(String shareType, Promise promise) {
        // The lookup receives the upper-cased name, so `qq` is passed as `QQ`. On a null result
        // the promise is rejected here, and callers just stop on the null return.
        SHARE_MEDIA media = SHARE_MEDIA.convertToEmun(shareType.toUpperCase());
        if (media == null) {
            promise.reject("SHARE_ERROR", "Cannot find proper platform " + shareType);
            return null;
        }
        return media;
    }

    private Activity handleCurrentActivity(Promise promise) {
        // Falls back to `ActivityStackUtil`'s top activity when the bridge has none. If both are
        // null the promise is already rejected when this returns, so callers only need to return.
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            currentActivity = ActivityStackUtil.getTopActivity();
        }

        if (currentActivity == null) {
            promise.reject("SHARE_ERROR", "Cannot get activity instance");
        }
        return currentActivity;
    }

    @Override
    public void onHostResume() {
        onHostStart();
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
    }

    /**
     * These three values are routed to `WXShareHelper` by `share`, `isInstalled` and
     * `isSupported`.
     */
    private boolean isWx(SHARE_MEDIA media) {
        return media == SHARE_MEDIA.WEIXIN
                || media == SHARE_MEDIA.WEIXIN_CIRCLE
                || media == SHARE_MEDIA.WEIXIN_FAVORITE;
    }

    public void onHostStart() {
        Logger.error(TAG, "onHostStart");
        synchronized (mShareLock) {
            if (mShareSet != null && !mShareSet.isEmpty()) {
                // Shares still pending when the app comes back are rejected after a delay
                final Set<Promise> pending = new HashSet<>(mShareSet);
                // The snapshot limits this sweep to promises pending at this resume, so a share
                // started afterwards is not timed out by it. After 7000 ms, each snapshot promise
                // still in `mShareSet` is removed and rejected with `6`, and ones a callback
                // already settled are skipped.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mShareLock) {
                            for (Promise promise : pending) {
                                if (mShareSet.contains(promise)) {
                                    mShareSet.remove(promise);
                                    promise.reject("6", "Share timeout");
                                    Logger.error(TAG, "Share Timeout");
                                }
                            }
                        }
                    }
                }, 7 * 1000);
            }
        }
    }

    public void onHostStop() {
    }
}
