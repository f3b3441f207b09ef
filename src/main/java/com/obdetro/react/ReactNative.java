/*
 * Sets up app-wide React Native support and launches a React activity for a project. init has to
 * run first: it replaces the shared OkHttp client, registers extra packages and opens the
 * preference store that later code reads. The startReactActivity overloads fill in defaults one at
 * a time and all end in the nine-argument form. That form lets only one launch through at a time,
 * shows a progress listener while the project's host is inactive, can wait for the debug button
 * config, and then hands off to RNImplementation.
 */
package com.obdetro.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.ReactCookieJarContainer;
import com.obdetro.debugbutton.DebugButtonManager;
import com.obdetro.debugbutton.config.ConfigCallback;
import com.obdetro.react.devsupport.ReactSharedPreferenceUtil;
import com.obdetro.react.devsupport.log.ReactLogHelper;
import com.obdetro.react.init.DefaultProgressDialog;
import com.obdetro.react.init.ReactInitListener;
import com.obdetro.react.init.RNImplementation;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactInitAssistant;
import com.obdetro.react.init.ReactInitObserver;
import com.obdetro.reswizard.okhttp.ResourceWizardInterceptor;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.DeviceInfoHelper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import okhttp3.OkHttpClient;

/**
 * @desc: ReactNative 业务框架初始化入口
 */
public class ReactNative {
    /**
     * Key under which launch and host-state markers are saved through UELogHelper.
     */
    public static final String INIT_TAG = "RNXAppInit";

    /**
     * Values 0 to 2 and 3 to 5 form two separate code groups; the debug-config failure path below
     * dispatches -1, which is outside both.
     */
    public static final int CALLBACK_SUCCESS = 0;
    public static final int CALLBACK_USER_CANCEL = 1;
    public static final int CALLBACK_CONNECTION_ERROR = 2;

    public static final int JAVA_ERROR = 3;
    public static final int JS_ERROR = 4;
    public static final int JS_UPDATE = 5;

    /**
     * Call at application start before any launch. ReactSharedPreferenceUtil stays null until its
     * init runs here, and the log upload starts only when GlobalEnv reports a non-production
     * build.
     */
    public static void init(Application application, String avidProjectID, String version, ReactPackage... subPackages) {
        // Replaces the provider's client so later callers of getClient get the cookie jar
        // and interceptor.
        OkHttpClientProvider.setCustomizer(okHttpClientBuilder -> okHttpClientBuilder
                                .cookieJar(new ReactCookieJarContainer())
                                .addInterceptor(new ResourceWizardInterceptor())
                                .build());
        RNImplementation.registerReactPackage(subPackages);
        ReactSharedPreferenceUtil.init(application.getApplicationContext());

        if (!GlobalEnv.isProduct()) {
            ReactLogHelper.getInstance().startUpload();
        }
        DeviceInfoHelper.getInstance(application).start2();
    }

    /**
     * Defaults forceCheckDebugButtonConfig to false, so no debug button config is fetched before
     * the launch.
     */
    public static void startReactActivity(String projectID, @Nullable Bundle launchOptions, // 启动业务
                                          @Nullable ReactInitListener progressDialog,
                                          Activity activity, @Nullable ReactNativeInitCallback reactNativeInitCallback) {
        startReactActivity(projectID, launchOptions, progressDialog, activity, reactNativeInitCallback, false);
    }


    /**
     * Adds launchImageId -1.
     */
    public static void startReactActivity(String projectID, @Nullable Bundle launchOptions, // 启动业务
                                          @Nullable final ReactInitListener progressDialog,
                                          final Activity activity,
                                          @Nullable final ReactNativeInitCallback reactNativeInitCallback,
                                          final boolean forceCheckDebugButtonConfig) {
        startReactActivity(projectID, launchOptions, progressDialog, activity, reactNativeInitCallback, forceCheckDebugButtonConfig, -1);
    }

    /**
     * Adds renderView true.
     */
    public static void startReactActivity(String projectID, @Nullable Bundle launchOptions, // 启动业务
                                          @Nullable final ReactInitListener progressDialog,
                                          final Activity activity,
                                          @Nullable final ReactNativeInitCallback reactNativeInitCallback,
                                          final boolean forceCheckDebugButtonConfig, int launchImageId) {
        startReactActivity(projectID, launchOptions, progressDialog, activity, reactNativeInitCallback, forceCheckDebugButtonConfig, launchImageId, true);
    }

    /**
     * Supplies the module name "naive", the same value as RnxDefaultConfig.defaultComponentName.
     */
    public static void startReactActivity(String projectID, @Nullable Bundle launchOptions, // 启动业务
                                          @Nullable final ReactInitListener progressDialog,
                                          final Activity activity,
                                          @Nullable final ReactNativeInitCallback reactNativeInitCallback,
                                          final boolean forceCheckDebugButtonConfig, int launchImageId, boolean renderView) {
        startReactActivity(projectID, "naive", launchOptions, progressDialog, activity,
                           reactNativeInitCallback, forceCheckDebugButtonConfig, launchImageId, renderView);
    }

    /**
     * If ReactInitAssistant.isLoading is already true, the call returns with no effect and no
     * callback, so a second request during a launch is dropped. Nothing in this method sets the
     * flag back to false on any path.
     */
    public static void startReactActivity(final String projectID, final String moduleName, @Nullable final Bundle launchOptions, // 启动业务
                                          @Nullable final ReactInitListener progressDialog,
                                          final Activity activity,
                                          @Nullable final ReactNativeInitCallback reactNativeInitCallback,
                                          final boolean forceCheckDebugButtonConfig, final int launchImageId, final boolean renderView) {
        // 用原子类保证不会同时重复启动
        if (ReactInitAssistant.isLoading.compareAndSet(false, true)) {
            // Records the launch time in milliseconds under INIT_TAG.
            UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveKeyValue(INIT_TAG, "startReactActivity: " + System.currentTimeMillis());
            Log.e("AppBehavior", String.format("startReactActivity(projectID=%s, activity=%s, launchImageId=%s, renderView=%s)", projectID, activity != null ? activity.toString() : "null", launchImageId, renderView));
            // Only an inactive host gets a progress listener, plus an observer callback that hides
            // it on success or failure. An active host launches with no dialog.
            if(!ReactHostManager.getInstance().isActive(projectID)) {
                UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveKeyValue(INIT_TAG, "hasCompleteRNX: false");
                // A null listener falls back to DefaultProgressDialog. The caller's original
                // progressDialog, which may be null, is still what gets passed to RNImplementation
                // below.
                ReactInitListener finalProgressDialog1 = progressDialog != null? progressDialog: new DefaultProgressDialog();
                final ReactInitListener finalProgressDialog = finalProgressDialog1;
                finalProgressDialog.showProgressDialog(activity);
                ReactInitObserver.addReactNativeInitCallback(new ReactNativeInitCallback() {
                    @Override
                    public void success() {
                        finalProgressDialog.hideProgressDialog();
                    }

                    @Override
                    public void failure(int errorCode) {
                        finalProgressDialog.hideProgressDialog();
                    }
                });
            }
            else {
                UELogHelper.getInstanceFor(null).saveKeyValue(INIT_TAG, "hasCompleteRNX: true");
            }

            // With the check forced, the launch waits until DebugButtonManager reports on the
            // project's config. Both callbacks post to the main looper, so the launch and the
            // Toast run on the UI thread whatever thread the callback arrives on.
            if(forceCheckDebugButtonConfig){
                DebugButtonManager.getInstance().register(projectID, new ConfigCallback() {
                    @Override
                    public void onSuccess() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                RNImplementation.startReactActivity(projectID, moduleName, launchOptions, progressDialog, activity, reactNativeInitCallback, launchImageId, renderView);
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String errMsg) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "秘密花园配置文件加载" + projectID + "失败:" + errMsg, Toast.LENGTH_LONG).show();
                            }
                        });
                        // Unlike the Toast, this dispatch runs at once on the callback's thread.
                        // When an observer was added above, it hides the progress dialog. No
                        // launch happens on this path.
                        ReactInitObserver.dispatchReactNativeInitCallbackFailure(-1);
                    }
                }, 2);
            }
            else {
                // Without the config check, the launch runs synchronously on the caller's thread.
                RNImplementation.startReactActivity(projectID, moduleName, launchOptions, progressDialog, activity, reactNativeInitCallback, launchImageId, renderView);
            }
        }
    }

}
