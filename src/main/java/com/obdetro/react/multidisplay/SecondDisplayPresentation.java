/*
 * A Presentation for a secondary display that shows a splash image and then a React root view.
 * onCreate sets the splash layout, which show() triggers. bindReactIniter then replaces it with
 * the project's root view, ends the splash animation when one is configured, moves the React host
 * to started and resumed, and 500 ms later posts a view-loaded event. onStart and onStop forward
 * the dialog's lifecycle to the React host, but only after binding.
 */
package com.obdetro.react.multidisplay;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.Display;
import android.widget.ImageView;

import com.facebook.react.R;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootViewWithSplash;
import com.obdetro.kit.KitConstants;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.RootViewManager;
import com.obdetro.react.views.splashview.SplashViewManger;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.Logger;

/**
 * Presentation 类允许您在连接到您的设备的辅助显示上显示不同的内容。
 */

@RequiresApi(api = 17)
public class SecondDisplayPresentation extends Presentation {
    public static final String TAG = "ExtraPresentation";

    private Display display;
    private Context context;
    private int launchImageRes;
    private ReactRootViewWithSplash rootView;
    private Activity activity;
    private String projectId;
    /**
     * Stays null until bindReactIniter runs, which is what onStart and onStop check.
     */
    private ReactInstanceManager reactInstanceManager;

    public SecondDisplayPresentation(Context outerContext, Display display, int launchImageRes) {
        super(outerContext, display);
        Logger.error(TAG, "ExtraPresentation.<init>");
        this.context = outerContext;
        this.display = display;
        this.launchImageRes = launchImageRes;
    }

    /**
     * Needs a React host registered for the project id; its current React context must exist when
     * a splash animation is configured. Called after show(), so the splash layout set in onCreate
     * does not replace the root view.
     */
    public void bindReactIniter(ReactIniter reactIniter) {
        this.projectId = reactIniter.projectID;
        reactInstanceManager = ReactHostManager.getInstance().getManager(projectId);

        // 获取ReactRootView
        rootView = RootViewManager.getInstance().getRootView(reactIniter);
        // 获取当前Activity
        activity = ActivityStackUtil.getTopActivity();

        setContentView(rootView);

        // 动画处理
        if (reactIniter.launchImageCustomImpl || reactIniter.launchImageId > 0) {
            ReactHostManager.getInstance().getManager(projectId).getCurrentReactContext().getNativeModule(SplashViewManger.class).finishAnimation();
        }

        // The host is started with the top activity but resumed with none.
        reactInstanceManager.onHostStart(activity);
        reactInstanceManager.onHostResume(null);


        // The event is posted to the bus after 500 ms, carrying the same ReactIniter.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 通知视图加载完成
                RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_VIEW_LOADED, reactIniter));
            }
        }, 500L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_splash);
        // Shows the resource id passed in; the root view replaces this layout once bound.
        ImageView splash = (ImageView) findViewById(R.id.splash_image);
        splash.setImageResource(launchImageRes);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Before binding there is no host to start, so this does nothing.
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostStart(activity);
        }
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostResume(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (reactInstanceManager != null) {
            // Pause is sent before stop, the reverse of the start and resume order used when the
            // host is brought up.
            reactInstanceManager.onHostPause();
        }
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostStop();
        }
        // A dialog stops only when it is dismissed; the root view is unmounted here so that the
        // dismiss listener the service set before show() stays in place.
        if (rootView != null) {
            rootView.getReactRootView().unmountReactApplication();
        }
    }
}
