/*
 * Keeps listeners for three start-up stages, plus the final init callbacks, in static lists and
 * calls each list in registration order when its stage is dispatched. The context-initialized and
 * bundle-loaded dispatches first record a timestamp, then ask checkNeedUpdate whether a finished
 * package update needs a restart; if it does, they relaunch the splash flow and skip their
 * listeners. The success and failure dispatches call every init callback once and then run
 * cleanUp. cleanUp drops all four lists and resets ReactInitAssistant, so listeners must be
 * registered again before the next start-up.
 */
package com.obdetro.react.init;

import android.util.Log;

import com.obdetro.kit.application.RNXBaseApplication;
import com.obdetro.react.ReactNativeInitCallback;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.util.ArrayList;
import java.util.List;

public class ReactInitObserver {

    /**
     * ReactNativeHost生成后的回调
     */
    public static interface OnContextInitializedListener {
        void onContextInitialized();
        String getName();
    }

    /**
     * BizBundleLoaded后的回调
     */
    public static interface OnBizBundleLoadedListener {
        void onBizBundleLoaded();
        String getName();
    }

    /**
     * ReactRootView开始渲染时的回调
     */
    public static interface OnReactRenderingViewListener {
        void onReactRenderingView();
        String getName();
    }

    /**
     * Each list is created lazily by its add method with capacity 5 and set back to null by
     * cleanUp, so null means nothing has been registered since the last clean-up.
     */
    private static List<OnContextInitializedListener> mOnContextInitializedListeners;
    private static List<OnBizBundleLoadedListener> mOnBizBundleLoadedListeners;
    private static List<OnReactRenderingViewListener> mOnReactRenderingViewListeners;
    private static List<ReactNativeInitCallback> mReactNativeInitCallbacks;


    /**
     * Duplicates are not filtered: adding the same listener twice makes it run twice on every
     * dispatch.
     */
    public static void addOnContextInitializedListener(OnContextInitializedListener listener) {
        if (mOnContextInitializedListeners == null) {
            mOnContextInitializedListeners = new ArrayList<>(5);
        }
        mOnContextInitializedListeners.add(listener);
    }

    public static void addOnBizBundleLoadedListener(OnBizBundleLoadedListener listener) {
        if (mOnBizBundleLoadedListeners == null) {
            mOnBizBundleLoadedListeners = new ArrayList<>(5);
        }
        mOnBizBundleLoadedListeners.add(listener);
    }

    public static void addOnReactRenderingViewListener(OnReactRenderingViewListener listener) {
        if (mOnReactRenderingViewListeners == null) {
            mOnReactRenderingViewListeners = new ArrayList<>(5);
        }
        mOnReactRenderingViewListeners.add(listener);
    }

    public static void addReactNativeInitCallback(ReactNativeInitCallback callback) {
        if (mReactNativeInitCallbacks == null){
            mReactNativeInitCallbacks = new ArrayList<>(5);
        }
        mReactNativeInitCallbacks.add(callback);
    }

    public static void dispatchOnContextInitializedListener() {
        Log.e("Lunar", "dispatchOnContextInitializedListener()");
        // Records the stage name and the current time in milliseconds under the AppBehavior key
        // before any early return, so the timestamp is kept even when the listeners are skipped.
        UELogHelper.getInstanceFor(ApplicationUtil.getApplication().getApplicationContext())
                .saveKeyValue("AppBehavior" , "rnxContextInit: " + System.currentTimeMillis());
        // Stops here when checkNeedUpdate has already relaunched the splash; the listeners then do
        // not run for this dispatch.
        if (checkNeedUpdate()) return;
        if (mOnContextInitializedListeners == null) return;
        for (OnContextInitializedListener o : mOnContextInitializedListeners) {
            o.onContextInitialized();
        }
    }

    public static void dispatchOnBizBundleLoadedListener() {
        Log.e("Lunar", "dispatchOnBizBundleLoadedListener()");
        UELogHelper.getInstanceFor(ApplicationUtil.getApplication().getApplicationContext())
                .saveKeyValue("AppBehavior" , "rnxBizInit: " + System.currentTimeMillis());
        if (checkNeedUpdate()) return;
        if (mOnBizBundleLoadedListeners == null) return;
        for (OnBizBundleLoadedListener o : mOnBizBundleLoadedListeners) {
            o.onBizBundleLoaded();
        }
    }

    /**
     * Unlike the other two stage dispatches, this one records no timestamp and does not consult
     * checkNeedUpdate, so its listeners run whenever any are registered.
     */
    public static void dispatchOnReactRenderingViewListener() {
        Log.e("Lunar", "dispatchOnReactRenderingViewListener()");
        if (mOnReactRenderingViewListeners == null) return;
        for (OnReactRenderingViewListener o : mOnReactRenderingViewListeners) {
            o.onReactRenderingView();
        }
    }

    public static void dispatchReactNativeInitCallbackSuccess() {
        Log.e("Lunar", "dispatchReactNativeInitCallbackSuccess()");
        UELogHelper.getInstanceFor(ApplicationUtil.getApplication().getApplicationContext())
                .saveKeyValue("AppBehavior" , "rnxInitSuccess: " + System.currentTimeMillis());
        // Both branches end in cleanUp, so ReactInitAssistant is reset after a success even when
        // no callback was registered.
        if (mReactNativeInitCallbacks == null) {
            cleanUp();
        } else {
            for (ReactNativeInitCallback o: mReactNativeInitCallbacks) {
                o.success();
            }
            // 对于RN初始化完成回调只需要执行一次即可，因此执行完即可置空初始化辅助类
            cleanUp();
        }
    }

    /**
     * Mirrors the success path but passes errorCode to each callback and puts it in the recorded
     * text, for example rnxInitFailure(3) followed by the time.
     */
    public static void dispatchReactNativeInitCallbackFailure(int errorCode) {
        Log.e("Lunar", "dispatchReactNativeInitCallbackFailure()");
        UELogHelper.getInstanceFor(ApplicationUtil.getApplication().getApplicationContext())
                .saveKeyValue("AppBehavior" , "rnxInitFailure("+ errorCode +"): " + System.currentTimeMillis());
        if (mReactNativeInitCallbacks == null) {
            cleanUp();
        } else {
            for (ReactNativeInitCallback o: mReactNativeInitCallbacks) {
                o.failure(errorCode);
            }
            cleanUp();
        }

    }

    /**
     * 检查离线包是否已升级完毕、需要销毁重建RNX
     * 主要用于处理RN首次加载与离线包升级时的异步时序问题
     */
    private static boolean checkNeedUpdate(){
        // Returns true only when initSign is 0 and loadingStatus is 1. initSign becomes 0 when the
        // root view reports ready while initSign is still at its default 1. Example: initSign 0
        // with loadingStatus 1 relaunches the splash for AppInitializer.mainProjectId and returns
        // true; initSign 1, or any other loadingStatus, returns false with no side effect.
        synchronized (ReactInitAssistant.class) {
            if(ReactInitAssistant.initSign == 0
                   //只有当离线升级模块升级成功时才重新加载
                   && ReactInitAssistant.loadingStatus == 1){
                Log.e("RNXInit", "离线包已升级完毕，销毁重建RNX");
                SplashLauncher.launchSplash(AppInitializer.mainProjectId);
                return true;
            }
            else
                return false;
        }
    }


    /**
     * Listeners registered before this call are discarded, and any added afterwards go into fresh
     * lists.
     */
    public static void cleanUp() {
        Log.e("RNXInit", "Clean init observer & assistant");
        mOnContextInitializedListeners = null;
        mOnBizBundleLoadedListeners = null;
        mOnReactRenderingViewListeners = null;
        mReactNativeInitCallbacks = null;
        ReactInitAssistant.cleanUp();

    }

}
