/*
 * Creates React root views before their activity starts and hands them out by launch uuid. init
 * subscribes to the event bus: INIT_VIEW becomes a create request, handled on the main thread by
 * building a root view with splash, measuring it against the screen and starting the React
 * application. Once the main looper runs a posted task, the view is stored and
 * EVENT_ROOT_VIEW_INITIALIZED is posted, which is relayed as START_ACTIVITY. Release events remove
 * the view by uuid, and the map is shared across threads under this instance's lock.
 */
package com.obdetro.react.init;

import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.facebook.react.CustomSplashProvider;
import com.facebook.react.R;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.ReactRootViewWithSplash;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.obdetro.kit.KitConstants;
import com.obdetro.react.views.splashview.SplashViewManger;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.standardwormpex.thread.PerfTrace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

public class RootViewManager {

    private static final RootViewManager INSTANCE = new RootViewManager();
    /**
     * Lets the manager call View's protected onMeasure from outside the view hierarchy.
     */
    private static Method onMeasureMethod;

    static {
        try {
            onMeasureMethod = View.class.getDeclaredMethod("onMeasure", int.class, int.class);
        } catch (NoSuchMethodException e) {
            Logger.error("RNXRootViewManager", e.getMessage(), e);
        }
        onMeasureMethod.setAccessible(true);
    }

    public static RootViewManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keyed by the initer uuid; holds a view only between its initialisation and its release.
     */
    private final Map<String, ReactRootViewWithSplash> rootViews = new HashMap<String, ReactRootViewWithSplash>();
    private Application application;

    /**
     * The application stored here is the context for every view created later, so init must run
     * before the first create event.
     */
    public void init(Application application) {
        this.application = application;
        observeViewEvents();
        RxBus.getInstance().observeEvents().filter(new Predicate<Object>() {
            @Override
            public boolean test(@NonNull Object o) throws Exception {
                return ((BusEvent) o).code == KitConstants.EVENT_CREATE_ROOT_VIEW
                        ;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // Creation runs on the main thread because it builds views. Release below is not
                // moved to the main thread, so both changes to the map lock this manager.
                createRootView((ReactIniter) ((BusEvent) o).data);
            }
        });

        RxBus.getInstance().observeEvents().filter(new Predicate<Object>() {
            @Override
            public boolean test(@NonNull Object o) throws Exception {
                return ((BusEvent) o).code == KitConstants.EVENT_RELEASE_ROOT_VIEW
                        && ((BusEvent) o).data instanceof ReactIniter
                        ;
            }
        }).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                ReactIniter initer = (ReactIniter) ((BusEvent) o).data;
                synchronized (RootViewManager.this) {
                    rootViews.remove(initer.uuid);
                }
            }
        });
    }

    /**
     * A launch that shows a view gets its root view created; once the view is initialised the
     * page is opened and the launch ends.
     */
    private void observeViewEvents() {
        RxBus.getInstance().observeEvents().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                BusEvent event = (BusEvent) o;
                if (event.code == KitConstants.INIT_VIEW) {
                    // The initer is relayed unchanged, so the creation handler receives it as
                    // event data.
                    RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_CREATE_ROOT_VIEW, event.data));
                } else if (event.code == KitConstants.EVENT_ROOT_VIEW_INITIALIZED) {
                    RxBus.getInstance().post(new BusEvent(KitConstants.START_ACTIVITY, event.data));
                } else if (event.code == KitConstants.ACTIVITY_CLASS_RESOLVED) {
                    // The flow has taken the page start: the launch ends.
                    RxBus.getInstance().post(new BusEvent(KitConstants.LAUNCH_END, ((List) event.data).get(0)));
                }
            }
        });
    }

    private void createRootView(final ReactIniter initer) {
        PerfTrace.beginTrace("createRootView");
        // Both views use the React Native AppCompat Light theme over the application context.
        final ReactRootViewWithSplash rootViewWithSplash = new ReactRootViewWithSplash(new ContextThemeWrapper(application, R.style.Theme_ReactNative_AppCompat_Light));
        final ReactRootView rootView = new ReactRootView(new ContextThemeWrapper(application, R.style.Theme_ReactNative_AppCompat_Light));
        rootViewWithSplash.setReactRootView(rootView);
        // A custom splash needs both the flag and an application implementing
        // CustomSplashProvider; otherwise a positive launchImageId shows an image, and with
        // neither there is no splash.
        if (initer.launchImageCustomImpl && application instanceof CustomSplashProvider) {
            rootViewWithSplash.setSplashView(
                    ((CustomSplashProvider) application).setCustomSplashImpl(rootView.getContext()));
            ReactHostManager.getInstance().getManager(initer.projectID).getCurrentReactContext().getNativeModule(SplashViewManger
                    .class).setSplashView(rootViewWithSplash.getSplashView());
        } else {
            if (initer.launchImageId > 0) {
                rootViewWithSplash.setSplashImage(initer.launchImageId);
                ReactHostManager.getInstance().getManager(initer.projectID).getCurrentReactContext().getNativeModule(SplashViewManger
                        .class).setSplashView(rootViewWithSplash.getSplashImage());
            }
        }

        DisplayMetrics displayMetrics = DisplayMetricsHolder
                .getScreenDisplayMetrics();
        try {
            // Bounds the view by the screen, e.g. a 1080x1920 screen gives AT_MOST 1080 wide and
            // AT_MOST 1920 tall; failures are ignored.
            onMeasureMethod.invoke(rootViewWithSplash,
                    View.MeasureSpec.makeMeasureSpec(
                            displayMetrics.widthPixels,
                            View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels,
                            View.MeasureSpec.AT_MOST));
        } catch (InvocationTargetException | IllegalAccessException e) {
        }

        final ReactInstanceManager reactInstanceManager = ReactHostManager
                .getInstance()
                .getHost(initer.projectID)
                .getReactInstanceManager();

        // The props are the launch options plus vcTag, the token counter of ActivityStackUtil at
        // creation time.
        Bundle initialProps = Arguments.toBundle(initer.launchOptions);
        initialProps.putInt("vcTag",
                ActivityStackUtil.getTokenCounter());
        rootView.startReactApplication(
                reactInstanceManager,
                initer.moduleName,
                initialProps);
        // The monitor is told whether a splash is being shown.
        InitTimeMonitor.JsPrepareMonitor.startRunApp(initer.projectID,
                initer.launchImageId > 0 || initer.launchImageCustomImpl
        );
        // React Native 0.30 attaches a measured root view at once, so the view counts as
        // initialised once the main looper has run the start.
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                PerfTrace.beginTrace("rootViewInited");
                InitTimeMonitor.JsPrepareMonitor.endRunApp(initer.projectID);
                // The view becomes available to getRootView only once it is initialised.
                // Before that, lookups return null.
                synchronized (RootViewManager.this) {
                    rootViews.put(initer.uuid, rootViewWithSplash);
                }
                // Posted after the put, so listeners that call getRootView find the view.
                RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_ROOT_VIEW_INITIALIZED, initer));
                PerfTrace.endTrace();
            }
        });
        PerfTrace.endTrace();
    }

    /**
     * Returns null before the view is initialised or after it is released.
     */
    public synchronized ReactRootViewWithSplash getRootView(ReactIniter initer) {
        return rootViews.get(initer.uuid);
    }

}
