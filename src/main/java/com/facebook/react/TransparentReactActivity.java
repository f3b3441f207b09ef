package com.facebook.react;

import android.os.Bundle;
import android.view.ViewGroup;

import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.ReactPageStack;
import com.obdetro.react.init.RootViewManager;

import java.util.Collections;
import java.util.List;

/**
 * A React page in a transparent window. It shows the {@link ReactRootViewWithSplash} that
 * {@link RootViewManager} built ahead of time for the {@link ReactIniter} passed in the intent
 * ({@link ReactIniter#INTENT_REACT_INITER}); the React host is the one {@link ReactHostManager}
 * holds for the project, shared by every page of it, so closing a page does not destroy it.
 */
public class TransparentReactActivity extends ReactActivity {

    protected ReactIniter initer;
    private ReactRootViewWithSplash rootViewWithSplash;
    private ReactNativeHost pageHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initer = (ReactIniter) getIntent().getSerializableExtra(ReactIniter.INTENT_REACT_INITER);
        rootViewWithSplash = RootViewManager.getInstance().getRootView(initer);
        super.onCreate(savedInstanceState);
        if (rootViewWithSplash != null) {
            if (rootViewWithSplash.getParent() != null) {
                ((ViewGroup) rootViewWithSplash.getParent()).removeView(rootViewWithSplash);
            }
            setContentView(rootViewWithSplash);
        }
        ReactPageStack.getInstance().setProjectId(this, initer.projectID);
    }

    @Override
    protected String getMainComponentName() {
        return initer.moduleName;
    }

    @Override
    protected ReactRootView createRootView() {
        if (rootViewWithSplash == null) {
            return super.createRootView();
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

    @Override
    protected boolean getUseDeveloperSupport() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rootViewWithSplash != null && rootViewWithSplash.getReactRootView() != null) {
            rootViewWithSplash.getReactRootView().unmountReactApplication();
        }
    }
}
