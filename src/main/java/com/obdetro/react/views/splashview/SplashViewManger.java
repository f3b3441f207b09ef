/*
 * React Native view manager that hands a native splash view over to a container created on the
 * JavaScript side. setSplashView records the splash view and clears it when the view leaves its
 * window. createViewInstance builds the container and, if no splash view is present, posts a
 * topChange event on the main thread right away. finishAnimation moves the splash view from its
 * current parent into the container and then sends topChange with the container's id. The two
 * volatile fields are the state shared between these calls and are reset to null once each has
 * done its part.
 */
package com.obdetro.react.views.splashview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.init.InitTimeMonitor;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;

/**
 * 与启动页相关的桥接类
 */
public class SplashViewManger extends SimpleViewManager<FrameLayout> {

    public static final String TAG = "SplashViewManger";

    private volatile View mSplashView;
    private volatile FrameLayout mSplashViewContainer;

    private final ReactApplicationContext mReactApplicationContext;

    public SplashViewManger(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    public ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    @Override
    public String getName() {
        return "RNXSplashView";
    }

    @Override
    protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
        Logger.info(TAG, "Add SplashViewContainer to root view");
        mSplashViewContainer = new FrameLayout(reactContext);

        if (mSplashView == null) {
            // no splash view yet: send the event from the main thread
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // sendEvent reads mSplashViewContainer when the task runs, not when it is
                    // posted, so the event targets whichever container is stored at that moment.
                    sendEvent();
                }
            });
        } else {
            // With a splash view waiting, the container reports attach and detach timing for the
            // current project and drops its own reference once detached.
            mSplashViewContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    InitTimeMonitor.JsPrepareMonitor.splashAttached(ReactHostManager.getInstance().getProjectId(getReactApplicationContext()));
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    InitTimeMonitor.JsPrepareMonitor.splashDetached(ReactHostManager.getInstance().getProjectId(getReactApplicationContext()));
                    Logger.info(TAG, "SplashViewContainer has detached from window");
                    // Removing itself keeps this listener from firing again if the same view is
                    // later reattached.
                    v.removeOnAttachStateChangeListener(this);
                    mSplashViewContainer = null;
                }
            });
        }

        return mSplashViewContainer;
    }


    /**
     * 设置启动页View
     */
    public void setSplashView(final View view) {
        Logger.info(TAG, "Add SplashView to root view");

        mSplashView = view;

        // Detaching clears the field, so a later finishAnimation stops at its null check instead
        // of moving a view that has left its window.
        mSplashView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Logger.info(TAG, "SplashView has detached from window");
                v.removeOnAttachStateChangeListener(this);
                mSplashView = null;
            }
        });
    }

    public void finishAnimation() {
        if (mSplashView == null) {
            Logger.info(TAG, "Cannot find SplashView instance");
            return;
        }

        if (mSplashViewContainer == null) {
            Logger.info(TAG, "Cannot find SplashViewContainer instance");
            return;
        }

        Logger.info(TAG, "Transfer view to RNX");

        View splashView = mSplashView;
        // The splash view must already sit in a ViewGroup; a view can have only one parent, so it
        // is removed here before being added to the container.
        ViewGroup parent = (ViewGroup)splashView.getParent();
        parent.removeView(splashView);

        mSplashViewContainer.addView(splashView);

        // Sent before the field is cleared because sendEvent reads the container's id from it.
        sendEvent();

        // Clearing the container makes later finishAnimation calls stop at the null check, so the
        // handover happens once per container.
        mSplashViewContainer = null;
    }

    private void sendEvent() {
        final WritableMap event = Arguments.createMap();
        // The event map is empty; only the event name and the container's view id carry
        // information.
        getReactApplicationContext().getJSModule(RCTEventEmitter.class).receiveEvent(mSplashViewContainer.getId(),
                "topChange", event);
    }
}
