/*
 * Runs one React page of a project inside an activity whose content view is a container that can
 * show a splash. onCreate reads the initer from the intent and asks RootViewManager for a prebuilt
 * container before calling super.onCreate. The base class then calls createRootView, which either
 * builds a fresh container with this page's own root view or returns a placeholder that never
 * starts anything. getReactNativeHost hands the base class a per-activity wrapper that always
 * resolves the instance manager from ReactHostManager by project ID and never clears it. A static
 * table of key listeners, keyed by input device, sees key events before every page does.
 */
package com.facebook.react;

import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.ReactPageStack;
import com.obdetro.react.init.RootViewManager;
import com.obdetro.react.modules.internal.SplashModule;
import com.evsafen.sdk.utils.PermissionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A React page of a project. It shows the {@link ReactRootViewWithSplash} that
 * {@link RootViewManager} built ahead of time for the {@link ReactIniter} passed in the intent
 * ({@link ReactIniter#INTENT_REACT_INITER}), or else its own root view under the initer's launch
 * image; the React host is the one {@link ReactHostManager}
 * holds for the project, shared by every page of it, so closing a page does not destroy it.
 */
public class ReactPageActivity extends ReactActivity {

    /**
     * Takes the key events of one input device before the page does; true consumes the event.
     */
    public interface OnKeyEventListener {
        /**
         * Returning true stops dispatch, so later listeners for the same device and the page
         * itself never see the event.
         */
        boolean onKeyEvent(KeyEvent keyEvent);
    }

    /** Listeners by input device descriptor, for the key events of every page. */
    private static final Map<String, List<OnKeyEventListener>> keyEventListeners = new HashMap<>();

    /**
     * Creates the list the first time a descriptor is used. A listener added twice is kept twice
     * and is called twice per event. The table is static and guarded by the class lock, so it is
     * shared by every page and serialised with removal and the snapshot read.
     */
    public static synchronized void addOnKeyEventListeners(String descriptor, OnKeyEventListener listener) {
        List<OnKeyEventListener> listeners = keyEventListeners.get(descriptor);
        if (listeners == null) {
            listeners = new ArrayList<>();
            keyEventListeners.put(descriptor, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Removes one occurrence only. The descriptor's entry is dropped only when a removal succeeded
     * and left its list empty, so the table never holds empty lists. Unknown descriptors or
     * listeners are ignored.
     */
    public static synchronized void removeOnKeyEventListeners(String descriptor, OnKeyEventListener listener) {
        List<OnKeyEventListener> listeners = keyEventListeners.get(descriptor);
        if (listeners != null && listeners.remove(listener) && listeners.isEmpty()) {
            keyEventListeners.remove(descriptor);
        }
    }

    /**
     * Returns a copy taken under the class lock, so dispatch calls listeners without holding the
     * lock. A listener may add or remove listeners while it runs without disturbing the loop. An
     * event with no device (getDevice returns null) gets an empty list.
     */
    private static synchronized List<OnKeyEventListener> keyEventListeners(InputDevice device) {
        List<OnKeyEventListener> listeners = device == null ? null : keyEventListeners.get(device.getDescriptor());
        return listeners == null ? Collections.<OnKeyEventListener>emptyList() : new ArrayList<>(listeners);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Listeners run in registration order, and the first one that returns true consumes the
        // event, skipping the activity's normal dispatch.
        for (OnKeyEventListener listener : keyEventListeners(event.getDevice())) {
            if (listener.onKeyEvent(event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Set in onCreate before super.onCreate; createRootView, getMainComponentName and the host
     * lookups all read it.
     */
    protected ReactIniter initer;
    private ReactRootViewWithSplash rootViewWithSplash;
    /**
     * Non-null only when no prebuilt container existed and this page started its own root view;
     * onCreate and onDestroy branch on it.
     */
    private ReactRootView ownRootView;
    private ReactNativeHost pageHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both values are fetched before super.onCreate because the base class calls
        // createRootView from there, and that method needs them.
        initer = (ReactIniter) getIntent().getSerializableExtra(ReactIniter.INTENT_REACT_INITER);
        rootViewWithSplash = RootViewManager.getInstance().getRootView(initer);
        super.onCreate(savedInstanceState);
        // The base class has already attached ownRootView to its own parent. It is detached first
        // because a view that has a parent cannot be added to another container.
        if (ownRootView != null) {
            // 没有预先创建的 rootView 时，把本页的 rootView 放进带启动图的容器
            ((ViewGroup) ownRootView.getParent()).removeView(ownRootView);
            rootViewWithSplash.setReactRootView(ownRootView);
        } else if (rootViewWithSplash.getParent() != null) {
            ((ViewGroup) rootViewWithSplash.getParent()).removeView(rootViewWithSplash);
        }
        // A prebuilt container may still hold an earlier parent; in that case it was detached just
        // above so it can become this activity's content.
        setContentView(rootViewWithSplash);
        ReactPageStack.getInstance().setProjectId(this, initer.projectID);
        // Only a container that still shows a splash needs the dismiss hook, so a prebuilt
        // container whose splash is already gone skips it.
        if (rootViewWithSplash.getSplashView() != null) {
            // JS 通知闪屏可以关闭时，移除启动图
            final ReactInstanceManager manager = ReactHostManager.getInstance().getManager(initer.projectID);
            ReactContext currentContext = manager.getCurrentReactContext();
            // If the shared instance already has a context, the callback is set at once. Otherwise
            // a listener waits for the first context.
            if (currentContext != null) {
                setRemoveSplashCallback(currentContext);
            } else {
                manager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
                    @Override
                    public void onReactContextInitialized(ReactContext context) {
                        // The listener unregisters itself before acting, so it fires only once and
                        // the manager drops its reference.
                        manager.removeReactInstanceEventListener(this);
                        setRemoveSplashCallback(context);
                    }
                });
            }
        }
    }

    /**
     * Registers a callback with this context's SplashModule. When asked whether the splash may go,
     * the callback removes the splash view from the container as a side effect and always answers
     * true.
     */
    private void setRemoveSplashCallback(ReactContext context) {
        context.getNativeModule(SplashModule.class)
                .setRemoveSplashCallback(new SplashModule.RemoveSplashCallback() {
                    @Override
                    public boolean isReadyToDismiss() {
                        rootViewWithSplash.setSplashView(null);
                        return true;
                    }
                });
    }

    @Override
    protected String getMainComponentName() {
        // This name takes effect only when the base class starts this page's own root view; the
        // placeholder ignores it.
        return initer.moduleName;
    }

    @Override
    protected ReactRootView createRootView() {
        // Without a prebuilt container, a fresh one is made, using the launch image as the splash
        // when launchImageId is positive. The base class's root view is returned so the
        // application starts in it, and onCreate later moves that view into the container.
        if (rootViewWithSplash == null) {
            rootViewWithSplash = new ReactRootViewWithSplash(this);
            if (initer.launchImageId > 0) {
                rootViewWithSplash.setSplashImage(initer.launchImageId);
            }
            ownRootView = super.createRootView();
            return ownRootView;
        }
        // 预先创建的 rootView 已由 RootViewManager 启动，这里的 rootView 只占位
        return new ReactRootView(this) {
            @Override
            public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle launchOptions) {
            }
        };
    }

    @Override
    protected ReactNativeHost getReactNativeHost() {
        // One wrapper per activity. Each getReactInstanceManager call looks the manager up again
        // by project ID instead of caching it.
        if (pageHost == null) {
            pageHost = new ReactNativeHost(getApplication()) {
                @Override
                public ReactInstanceManager getReactInstanceManager() {
                    return ReactHostManager.getInstance().getManager(initer.projectID);
                }

                @Override
                public boolean hasInstance() {
                    return getReactInstanceManager() != null;
                }

                @Override
                public void clear() {
                    // 宿主由 ReactHostManager 持有，页面关闭时不销毁
                }

                @Override
                protected boolean getUseDeveloperSupport() {
                    // Developer support and packages are fixed to off and empty because
                    // getReactInstanceManager returns the held manager instead of building one
                    // from them.
                    return false;
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    return Collections.emptyList();
                }
            };
        }
        return pageHost;
    }

    /**
     * The page asks for no overlay permission; the debug screens come from the debug button.
     */
    @Override
    protected boolean getUseDeveloperSupport() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 原生经 PermissionManager 发起的申请也从本页收到结果
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // When the page used the prebuilt container, the root view inside that container is
        // unmounted here. A page with its own root view skips this step.
        super.onDestroy();
        if (ownRootView == null && rootViewWithSplash.getReactRootView() != null) {
            rootViewWithSplash.getReactRootView().unmountReactApplication();
        }
    }
}
