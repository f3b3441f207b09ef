/*
 * Creates the React root view for a start-up, stores it in ReactInitAssistant, and starts the
 * React application in it on the UI thread after a reflective measure pass at screen size. A
 * listener on the root view coordinates its readiness with a package update that runs on its own
 * schedule, using initSign and loadingStatus. Whichever side finishes second decides whether to
 * restart the React runtime, dispatch the rendering listeners, or push the splash progress to 100.
 */
package com.obdetro.react.init;

import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.facebook.react.R;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.obdetro.kit.application.RNXBaseApplication;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.obdetro.react.modules.scheme.BaseReactSchemeActivity;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RootViewInitHandler {
    /**
     * View.onMeasure is protected, so it is looked up once by reflection and made accessible so it
     * can be called directly on the new root view.
     */
    private static Method mOnMeasure;

    static {
        try {
            mOnMeasure = View.class.getDeclaredMethod("onMeasure", int.class, int.class);
        } catch (NoSuchMethodException e) {
            Log.e(RootViewInitHandler.class.getSimpleName(),e.getMessage(), e);
        }
        mOnMeasure.setAccessible(true);
    }

    public static void initRootView(Application application, String appKey, ReactInstanceManager reactInstanceManager, Bundle initialProperties) {
        final ReactRootView rootView = new ReactRootView(
                new ContextThemeWrapper(application, R.style.Theme_ReactNative_AppCompat_Light));
        ReactInitAssistant.reactRootView = rootView;

        // The callback body runs under RNXBaseApplication.sResUpdateLock, so reading and changing
        // initSign here happen as one step.
        rootView.registerOnRootViewInitialized(new ReactRootView.OnRootViewInitializedListener() {
            @Override
            public void rootViewInitialized() {
                // RNX和离线包的加载先后顺序不确定，需等待两者都完成后才开始渲染
                synchronized (RNXBaseApplication.sResUpdateLock) {
                    //处理离线包升级与RN加载的先后关系
                    if (ReactInitAssistant.initSign == 1){
                        Log.e("RNXInit", "RNX加载完成在先，等待");
                        ReactInitAssistant.initSign = 0;
                    } else {
                        // Values 1 through 6 are handled below; any other value falls to default
                        // and nothing happens.
                        switch (ReactInitAssistant.loadingStatus){
                            case 1:
                                //离线包更新成功
                                Log.e("RNXInit", "RNX加载完成在后，离线包更新成功，重新加载RNX");
                                RNXBaseApplication.updateAndRestartRNX();
                                break;
                            case 2:
                            case 4:
                                //RNX启动，调用dispatch
                                Log.e("RNXInit", "RNX加载完成在后，调用dispatchOnReactRenderingView()");
                                ReactInitObserver.dispatchOnReactRenderingViewListener();
                                break;
                            case 3:
                            case 5:
                            case 6:
                                //已失败/超时/已重新加载过RNX，RNX加载在后，直接开始启动
                                Log.e("RNXInit", "已失败/超时/已重新加载过RNX，RNX加载在后，直接开始启动");
                                // Example: with loadingStatus 5 and a splash activity on top that
                                // is not a scheme activity, a progress broadcast of 100 is sent
                                // instead of the rendering dispatch; any other top activity gets
                                // the dispatch.
                                if(ActivityStackUtil.getCurrentTopActivity() instanceof BaseSplashActivity
                                        && !(ActivityStackUtil.getCurrentTopActivity() instanceof BaseReactSchemeActivity)){
                                    BaseSplashActivity.sendBroadcast(ApplicationUtil.getApplication(), "UPDATE_LOADING_PROGRESS", 100);
                                } else {
                                    ReactInitObserver.dispatchOnReactRenderingViewListener();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        });

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both measure specs use AT_MOST with the screen size, so a 1080 by 1920 pixel
                // screen gives limits of 1080 wide and 1920 high. The root view is measured within
                // these bounds before startReactApplication runs.
                DisplayMetrics screenDisplayMetrics = DisplayMetricsHolder.getScreenDisplayMetrics();
                try {
                    mOnMeasure.invoke(rootView,
                            View.MeasureSpec.makeMeasureSpec(screenDisplayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(screenDisplayMetrics.heightPixels, View.MeasureSpec.AT_MOST)
                    );
                } catch (InvocationTargetException e) {
                } catch (IllegalAccessException e) {
                }
                // Called after the measure step whether or not the reflective call succeeded.
                rootView.startReactApplication(reactInstanceManager, appKey, initialProperties);
            }
        });
    }
}
