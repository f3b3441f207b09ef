/*
 * Base splash activity that handles deep-link URIs whose scheme and host match the values a
 * subclass supplies. A plain launch as task root falls through to the normal splash init.
 * Otherwise the URI is checked, the activity moves into a new task if no activity stack exists,
 * and then /open starts a view of the main project. For /biz and /rnplus it emits a
 * "rnx_internal_receiveScheme" event to the named project's React context, loading the project
 * first when it is not active. The static flags sFirstRun and sPendingTaskRedirect carry state
 * between instances. Live instances are registered in SchemeActivityHolder so
 * SchemeModule.schemeCallback can set their result.
 */
package com.obdetro.react.modules.scheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.obdetro.react.ReactNative;
import com.obdetro.react.ReactNativeInitCallback;
import com.obdetro.react.init.AppInitializer;
import com.obdetro.react.init.DefaultProgressDialog;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.loader.BizBundleObserver;
import com.obdetro.react.utils.JsonUtils;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.tracker.BehaviorTracker;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.Logger;

import java.util.UUID;

public abstract class BaseReactSchemeActivity extends BaseSplashActivity {
    private static final String TAG = "BaseReactSchemeActivity";

    // Scheme.Host
    private static final String HOST_REACT = "react";
    // Scheme.Path
    private static final String PATH_OPEN = "/open";
    private static final String PATH_BIZ = "/biz";
    private static final String PATH_RNPLUS = "/rnplus";

    /**
     * Set when the next task-root instance should handle its URI instead of running default splash
     * init. That instance clears it, so it is used once.
     */
    private static boolean sPendingTaskRedirect = false;
    private static boolean sFirstRun = true;

    private boolean showSplash = false;
    /**
     * Any saved state marks the instance as restored, and onLaunch then finishes it without
     * reprocessing the URI.
     */
    private boolean restoredFromBackground = false;

    protected abstract String getScheme();

    protected abstract String getHostName();

    protected abstract int getLaunchImageRes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restoredFromBackground = true;
        } else {
            SchemeActivityHolder.getInstance().addSchemeActivity(this);
            // The splash image is shown only for a task-root instance that ActivityStackUtil
            // reports as running. shouldShowSplashImage and the launch image passed on later both
            // read this choice.
            if (isTaskRoot() && ActivityStackUtil.isActivityRunning(this)) {
                Logger.info("RNXInit", "Show splash");
                showSplash = true;

                showSplashImage();
            }
        }
        // onLaunch is skipped if anything earlier in creation has already called finish().
        if (!isFinishing()) {
            onLaunch();
        }
    }

    @Override
    protected void startInit() {
        // 由 onLaunch 决定是否启动主页面
    }

    protected void onLaunch() {
        if (restoredFromBackground) {
            Logger.info("RNXInit", "Scheme activity is recover from background");
            finish();
            return;
        }

        // Trace on API 24 or later: the first instance in the process sets sFirstRun false and the
        // redirect flag true. Being task root, it then clears the flag and goes on to parse the
        // URI. A later task-root instance finds the flag false and runs super.startInit. Any
        // non-root instance on these versions sets the flag for the next root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (sFirstRun || !isTaskRoot())) {
            sFirstRun = false;
            sPendingTaskRedirect = true;
        }

        if (isTaskRoot()) {
            if (sPendingTaskRedirect) {
                sPendingTaskRedirect = false;
            } else {
                super.startInit();
                return;
            }
        }

        final Intent intent = getIntent();
        final Uri uri = intent.getData();
        if (uri == null) {
            Logger.info("RNXInit", "Scheme uri is null, return");
            finish();
            return;
        }
        Logger.info("RNXInit", "Get scheme: " + uri.toString());

        final String scheme = uri.getScheme();
        String host = uri.getHost();
        final String path = uri.getPath();
        // Scheme and host must equal the subclass values exactly, because equals is
        // case-sensitive.
        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host) || !scheme.equals(getScheme()) || !host.equals(getHostName())) {
            Logger.info("RNXInit", "Scheme or host not match");
            finish();
            return;
        }

        final String projectId = uri.getQueryParameter("projectId");
        // A project is accepted only if ResWizard has a package named "<id>_android". For example,
        // projectId "abc" looks up "abc_android". RESULT_CANCELED reaches any caller that started
        // this activity for a result.
        if (TextUtils.isEmpty(projectId) || ResWizard.getInstance().getPackage(projectId + "_android") == null) {
            Logger.info("RNXInit", "ProjectId is null or not in this project");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // With no activity stack, the same intent is restarted in a new task and the redirect flag
        // is set, so the new task-root instance parses the URI. setFlags replaces every flag the
        // copied intent had.
        if (!ActivityStackUtil.isActivityRunning(this) && (ActivityStackUtil.getStackSnapshot().isEmpty())) {
            Logger.info("RNXInit", "Not in main activity task, transforming..");
            Intent newTaskIntent = new Intent(intent);
            newTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sPendingTaskRedirect = true;
            startActivity(newTaskIntent);
            finish();
            return;
        }

        if (PATH_OPEN.equals(path)) {
            String moduleName = uri.getQueryParameter("moduleName");
            String initView = uri.getQueryParameter("initView");
            String initProps = uri.getQueryParameter("initProps");

            if (TextUtils.isEmpty(moduleName)) {
                // A missing moduleName defaults to "naive", matching the module
                // TransparentLoadingActivity loads.
                moduleName = "naive";
            }
            Bundle bundle = JsonUtils.parseJsonToBundle(initProps);
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("view", initView);

            launchReactView(moduleName, initView, initProps);
        } else if (PATH_BIZ.equals(path) || PATH_RNPLUS.equals(path)) {
            // The current top activity hosts any project load. If the project is already active,
            // the event goes out at once.
            final Activity activity = ActivityStackUtil.getTopActivity();
            if (activity != null) {
                AppStateUtil.isForeground();
                if (ReactHostManager.getInstance().isActive(projectId)) {
                    emitSchemeEvent(uri, ReactHostManager.getInstance().getManager(projectId).getCurrentReactContext(), intent.getExtras());
                } else {
                    // The listener sends the event once the bundle is loaded and then reports to
                    // BizBundleObserver that it is finished.
                    BizBundleObserver.addListener(new BizBundleObserver.LoadedListener() {
                        @Override
                        public void onBizBundleLoaded() {
                            ReactInstanceManager reactInstanceManager = ReactHostManager.getInstance().getManager(projectId);
                            emitSchemeEvent(uri, reactInstanceManager.getCurrentReactContext(), intent.getExtras());
                            BizBundleObserver.notifyFinished();
                        }

                        @Override
                        public String getName() {
                            return "SchemeObserver";
                        }
                    });
                    // No init callback is passed. The launch image is used only when this instance
                    // chose to show the splash.
                    ReactNative.startReactActivity(projectId, null, new DefaultProgressDialog(), activity, null, !GlobalEnv.isProduct(), shouldShowSplashImage() ? getLaunchImageRes() : -1, false);
                }
            } else {
                BehaviorTracker.getInstance(getApplicationContext()).log("AppBehavior", "Cannot find top activity");
                Logger.info(TAG, "Cannot find top activity");
            }
        }
    }

    private void emitSchemeEvent(Uri uri, ReactContext reactContext, Bundle bundle) {
        // Each event gets fresh random values for adrToken and callbackId. The intent extras, if
        // any, travel as "data".
        String adrToken = UUID.randomUUID().toString();
        String callbackId = UUID.randomUUID().toString();

        WritableMap wraperMap = Arguments.createMap();
        wraperMap.putString("url", uri.toString());
        wraperMap.putString("adrToken", adrToken);
        wraperMap.putString("callbackId", callbackId);
        if (bundle != null) {
            wraperMap.putMap("data", Arguments.fromBundle(bundle));
        }

        Logger.info("Scheme", "给 JS 发送scheme消息: url=" + uri.toString());
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("rnx_internal_receiveScheme", wraperMap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps SchemeActivityHolder from returning a destroyed instance to schemeCallback.
        SchemeActivityHolder.getInstance().removeSchemeActivity(this);
    }

    /**
     * view and initialProps are put in the bundle only when non-empty, so absent or empty query
     * values leave the keys out.
     */
    private void launchReactView(String moduleName, String view, String initialProps) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(view)) {
            bundle.putString("view", view);
        }
        if (!TextUtils.isEmpty(initialProps)) {
            bundle.putString("initialProps", initialProps);
        }

        if (ReactHostManager.getInstance().isActive(AppInitializer.mainProjectId)) {
            // 注册一个 300ms 的延迟任务
            BizBundleObserver.addListener(new BizBundleObserver.DelayCallback() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                }

                @Override
                public String getName() {
                    return "DelaySplash";
                }
            });
        }

        // This activity finishes only on success. The launch image is passed only when the splash
        // was shown, and the last argument is true here, unlike the false used for /biz.
        ReactNative.startReactActivity(AppInitializer.mainProjectId, moduleName, bundle, new DefaultProgressDialog(), this, new ReactNativeInitCallback() {
            @Override
            public void success() {
                finish();
            }

            @Override
            public void failure(int errorCode) {
            }
        }, !GlobalEnv.isProduct(), showSplash ? getLaunchImageRes() : -1, true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a non-root instance still reported as running survives a restart. Any other
        // returning instance finishes.
        if (!isTaskRoot() && ActivityStackUtil.isActivityRunning(this)) {
            return;
        }

        finish();
    }

    @Override
    protected boolean shouldShowSplashImage() {
        return this.showSplash;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writing any value makes savedInstanceState non-null on recreation, which is what marks
        // the instance as restored.
        outState.putBoolean("IsFirstLaunch", false);
    }
}
