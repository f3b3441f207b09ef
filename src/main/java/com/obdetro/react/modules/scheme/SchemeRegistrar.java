/*
 * Registers the default SchemeManager interceptors, keyed by prefixes built from
 * AppInitializer.scheme or the rnx-/garronix prefixes. A react-host URI is rewritten to use its
 * projectId as host and dispatched again. rnx/garronix URIs are checked in turn (action, active
 * host, offline package, shell and package versions); if all pass, a React Native host for the
 * project is started and the URI is emitted to JS with its callbackId. A back-data URI resolves a
 * stored callback by id, a shell-info URI shows a diagnostic dialog, and the "*" default opens
 * other URIs with an ACTION_VIEW intent. Every failed check reports a CODE_ constant through the
 * callback and still returns true, so dispatch stops there.
 */
package com.obdetro.react.modules.scheme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.obdetro.react.init.AppInitializer;
import com.obdetro.react.init.DefaultProgressDialog;
import com.obdetro.react.init.InitTimeMonitor;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.ReactStartFlow;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.certificate.ConfigCenter;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemeRegistrar {

    public final static String TAG = "SchemeInternalInterceptor";

    /**
     * Error codes count up from CODE_GENERAL, so CODE_EMPTY_PATH is 101 through
     * CODE_PACKAGE_VERSION_TOO_LOW at 105; each is sent both as the callback code and as errorCode
     * in buildErrorJson's object.
     */
    public final static int CODE_NONE = -1;
    public final static int CODE_GENERAL = 100;
    public final static int CODE_EMPTY_PATH = CODE_GENERAL + 1;
    public final static int CODE_MISSING_PROJECT_ID = CODE_GENERAL + 2;
    public final static int CODE_NO_OFFLINE_PACKAGE = CODE_GENERAL + 3;
    public final static int CODE_APP_VERSION_TOO_LOW = CODE_GENERAL + 4;
    public final static int CODE_PACKAGE_VERSION_TOO_LOW = CODE_GENERAL + 5;


    public static final String HOST_REACT = "react";

    public void registerInterceptors() {
        // 业务化scheme，转换为以 projectId 为 host 的新 scheme
        SchemeManager.addInterceptor2(AppInitializer.scheme + SchemeManager.SCHEME_SEPARATOR + HOST_REACT + "/", new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean handle(Uri uri, String internalCallbackId) {
                // Example: AppInitializer.scheme + "://react/open?projectId=p1&x=1" becomes
                // AppInitializer.scheme + "://p1/open?projectId=p1&x=1"; the encoded query is
                // copied whole, projectId included.
                String path = uri.getPath();
                String projectId = uri.getQueryParameter("projectId");
                String newSchemeUrl = AppInitializer.scheme + SchemeManager.SCHEME_SEPARATOR + projectId + path + "?" + uri.getEncodedQuery();
                // The caller's callback is fetched by the id this dispatch received and handed to
                // the rewritten dispatch, which stores it again under a new id; with no original
                // callback the id is null and a null callback is passed on.
                SchemeManager.SchemeCallback schemeCallback = SchemeManager.getInstance().callbacks.get(internalCallbackId);
                Logger.info(TAG, "Transform to new scheme " + newSchemeUrl);
                SchemeManager.getInstance().handleScheme(newSchemeUrl, schemeCallback);
                return true;
            }
        });
        // rnx&garronix 协议
        SchemeManager.addInterceptor2(SchemeManager.SCHEME_GARRONIX + ", " + SchemeManager.PREFIX_RNX, new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean handle(Uri uri, String callbackId) {
                // The host is read as the project id; host "react" is declined so dispatch moves
                // on to the next matching interceptor.
                String projectId = uri.getHost();
                if (HOST_REACT.equals(projectId)) {
                    // react 主机不在此处理
                    return false;
                } else {
                    // {a.b.c}://{action}/{postfix}?key=value...
                    if (uri.getPath().isEmpty()) {
                        Logger.error(TAG, "Empty scheme path");
                        invokeCallback(callbackId, CODE_EMPTY_PATH, buildErrorJson(CODE_EMPTY_PATH, "backTo\u7684JS\u73af\u5883\u672a\u627e\u5230"));
                        return true;
                    }
                    // The leading slash is dropped and the rest must equal a listed action
                    // exactly, so "/open" passes while "/open/x" is rejected.
                    String action = uri.getPath().substring(1);
                    String[] silentActions = new String[]{"open", "biz",
                            "backTo", "goto", "silent"};
                    if (!Arrays.asList(silentActions).contains(action)) {
                        Logger.error(TAG, "Illegal scheme " + action);
                        invokeCallback(callbackId, CODE_EMPTY_PATH, buildErrorJson(CODE_EMPTY_PATH, "Illegal scheme " + action));
                        return true;
                    }
                    // backTo requires a project whose React host is already active; otherwise it
                    // fails with CODE_MISSING_PROJECT_ID.
                    if (action.equals("backTo") && !ReactHostManager.getInstance().isActive(projectId)) {
                        Logger.error(TAG, "Scheme backTo cannot find complete projectId: " + projectId);
                        invokeCallback(callbackId, CODE_MISSING_PROJECT_ID, buildErrorJson(CODE_MISSING_PROJECT_ID, "backTo\u7684JS\u73af\u5883\u672a\u627e\u5230"));
                        return true;
                    }

                    // 线上环境按配置拦截无离线包的情况
                    final Package pkg = ResWizard.getInstance().getLoadedPackage(projectId + "_android");
                    if (pkg == null && GlobalEnv.isProduct() && ConfigCenter.getInstance().getBoolean("check_qp_on_start", false)) {
                        invokeCallback(callbackId, CODE_NO_OFFLINE_PACKAGE, buildErrorJson(CODE_NO_OFFLINE_PACKAGE, "\u65e0\u79bb\u7ebf\u5305"));
                        return true;
                    }

                    // 判断壳版本，是否满足前端的最小要求
                    final String _adrMinVid = uri.getQueryParameter("adrMinVid");
                    boolean appVersionTooLow = false;
                    // Compared as integers against GlobalEnv.getVid(); if either value is not an
                    // integer the warning is logged and the check passes. Example: vid "120" with
                    // adrMinVid "130" yields CODE_APP_VERSION_TOO_LOW.
                    if (!TextUtils.isEmpty(_adrMinVid)) {
                        try {
                            appVersionTooLow = Integer.parseInt(GlobalEnv.getVid()) < Integer.parseInt(_adrMinVid);
                        } catch (NumberFormatException e) {
                            Logger.warn(TAG, "Invalid adrMinVid: " + _adrMinVid);
                        }
                    }
                    if (appVersionTooLow) {
                        invokeCallback(callbackId, CODE_APP_VERSION_TOO_LOW, buildErrorJson(CODE_APP_VERSION_TOO_LOW, "\u58f3\u7248\u672c\u592a\u4f4e"));
                        return true;
                    }

                    // 检测离线包版本
                    final String _minJsVersion = uri.getQueryParameter("minJSVersion");
                    // Checked only when a package is loaded; an unparsable minJSVersion leaves
                    // Integer.MIN_VALUE, which no version is below. Example: package version 3
                    // with minJSVersion=5 fails with CODE_PACKAGE_VERSION_TOO_LOW.
                    if (pkg != null && !TextUtils.isEmpty(_minJsVersion)) {
                        int minJsVersion = Integer.MIN_VALUE;
                        try {
                            minJsVersion = Integer.parseInt(_minJsVersion);
                        } catch (NumberFormatException e) {
                            Logger.warn(TAG, "Invalid minJSVersion: " + _minJsVersion);
                        }
                        if (pkg.version < minJsVersion) {
                            invokeCallback(callbackId, CODE_PACKAGE_VERSION_TOO_LOW, buildErrorJson(CODE_PACKAGE_VERSION_TOO_LOW, "\u79bb\u7ebf\u5305\u7248\u672c\u592a\u4f4e"));
                            return true;
                        }
                    }

                    String _moduleName = uri.getQueryParameter("moduleName");
                    if (TextUtils.isEmpty(_moduleName)) {
                        _moduleName = "naive";
                    }
                    // Copied to a final local so the anonymous ReactStartFlow below can capture
                    // it.
                    final String moduleName = _moduleName;

                    new ReactStartFlow() {
                        // Shared between onProgressDialog and onFlowFinished so the dialog is
                        // hidden only if this flow created it.
                        private DefaultProgressDialog progressDialog;
                        private boolean createProgress = false;

                        @Override
                        protected ReactIniter createIniter() {

                            boolean hasActiveReact = ReactHostManager.getInstance().isActive(projectId);
                            InitTimeMonitor.SchemeMonitor.reportSchemeOpen(projectId, hasActiveReact);

                            List<ActivityStackUtil.ActivityRecord> activityRecords = ActivityStackUtil.getStackSnapshot();
                            // A stack holding only a BaseSplashActivity means the app is still on
                            // its splash screen, as on the cold-start path of SchemeActivity.
                            boolean isSplashActivity = activityRecords.size() == 1 && activityRecords.get(0).getActivity() instanceof BaseSplashActivity;
                            // 特别定制的scheme，loading为enable才会显示loading界面
                            boolean disableProgress = hasActiveReact || isSplashActivity || !"enable".equals(uri.getQueryParameter("loading"));
                            Logger.info(TAG, "notShowProgress=" + disableProgress + " hasCompleteReactHost=" + hasActiveReact + " splashActivity=" + isSplashActivity);
                            return ReactIniter.getBuilder()
                                    .setModuleName(moduleName)
                                    .setProjectID(projectId)
                                    .setEmptyProgressDialog(disableProgress)
                                    .build();
                        }

                        @Override
                        protected void onProgressDialog(boolean disableProgress) {
                            Activity activity = ActivityStackUtil.getTopActivity();
                            // Without a top activity to attach to, no dialog is made and
                            // createProgress stays false.
                            if (!disableProgress && activity != null) {
                                progressDialog = new DefaultProgressDialog();
                                progressDialog.showProgressDialog(activity);
                                createProgress = true;
                            }
                        }

                        @Override
                        protected void onFlowFinished() {
                            if (createProgress) {
                                progressDialog.hideProgressDialog();
                            }
                            String schemeUrl = uri.toString();
                            Logger.info(TAG, "Init finish, send event to rn: scheme=" + schemeUrl);
                            // The context is found through the initer's project id; the original
                            // URI string and this dispatch's callbackId, null if the caller gave
                            // no callback, are sent to JS.
                            ReactContext reactContext = ReactHostManager.getInstance().getManager(getIniter().projectID).getCurrentReactContext();
                            sendSchemeEvent(reactContext, schemeUrl, callbackId);
                        }
                    }.start();
                    return true;
                }
            }
        });
        // 容器内部scheme回调，参数是callbackId 和codedata，利用SchemeManager中的callbacks回调函数
        // 这个其实就是一个eventListener，如果接收到了某条消息，那么就调用相关的回调
        SchemeManager.addInterceptor2(AppInitializer.scheme + SchemeManager.BACK_DATA_CALLBACK_URL, new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean handle(Uri uri, String _callbackId) {
                // data is expected as URI-encoded JSON, the form sendCallbackResult builds;
                // invalid JSON is logged and null data is passed on.
                String data = uri.getQueryParameter("data");
                JSONObject jsonObject = null;
                if (!TextUtils.isEmpty(data)) {
                    data = Uri.decode(data);
                    try {
                        jsonObject = new JSONObject(data);
                    } catch (JSONException e) {
                        Logger.warn(TAG, "\u6570\u636e\u8f6c\u6362\u5f02\u5e38->" + e.toString());
                    }
                }
                String codeStr = uri.getQueryParameter("code");
                // A missing or non-integer code falls back to 0.
                int code = 0;
                if (!TextUtils.isEmpty(codeStr)) {
                    try {
                        code = Integer.parseInt(codeStr);
                    } catch (NumberFormatException e) {
                        Logger.warn(TAG, "\u53c2\u6570\u5f02\u5e38->" + e.toString());
                    }
                }
                // The id comes from the URI's own callbackId parameter rather than the dispatch
                // argument; an unknown id only logs and returns false inside invokeCallback.
                String callbackId = uri.getQueryParameter("callbackId");
                invokeCallback(callbackId, code, jsonObject);
                return true;
            }
        });
        // 默认拦截器：未被前面拦截的 scheme 交给系统处理
        SchemeManager.addInterceptor2("*", new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean handle(Uri uri, String _callbackId) {
                String schemeUrl = uri.toString();
                // 其他未能拦截的Scheme，将调用系统协议
                if (!schemeUrl.startsWith(AppInitializer.scheme)) {
                    String callbackId = _callbackId;
                    if (callbackId != null) {
                        // When the caller wants a result, callbackId and
                        // backScheme=AppInitializer.scheme are appended so the target receives a
                        // way to reply to this app.
                        uri = SchemeManager.appendCallbackParams(uri, _callbackId, AppInitializer.scheme);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    String myPackageName = ApplicationUtil.getApplication().getPackageName();
                    ComponentName componentName = intent.resolveActivity(ApplicationUtil.getApplication().getPackageManager());
                    String packageName = componentName != null ? componentName.getPackageName() : "";
                    Activity topActivity = ActivityStackUtil.getTopActivity();
                    // NEW_TASK is needed when launching from the application context with no top
                    // activity, and is also added when the intent resolves outside this package;
                    // an unresolvable intent gives an empty package name and so gets the flag too.
                    if (topActivity == null|| !myPackageName.equals(packageName)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    try {
                        if (topActivity == null) {
                            ApplicationUtil.getApplication().startActivity(intent);
                        } else {
                            topActivity.startActivity(intent);
                        }
                    } catch (Exception e) {
                        // Any launch failure, such as no app for the URI, reports code 0 with null
                        // data to the caller.
                        invokeCallback(callbackId, 0, null);
                    }
                }
                return true;
            }
        });

        // 弹窗展示 GID 与 VID
        SchemeManager.addInterceptor2(AppInitializer.scheme + "://shell_info/get", new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean handle(Uri uri, String callbackId) {
                // Dialogs must be built on the main thread, so the work is posted there.
                MainThreadHandler.getMainHandler().post(showInfoTask);
                return true;
            }

            Runnable showInfoTask = new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityStackUtil.getTopActivity();
                    if (!(activity instanceof ReactActivity)) {
                        // Re-posts itself every 500 ms until a ReactActivity is on top, so the
                        // dialog always attaches to a React screen.
                        MainThreadHandler.getMainHandler().postDelayed(this, 500L);
                        return;
                    }
                    final String gid = GidHelper.getInstance(ApplicationUtil.getContext()).getGid();
                    String vid = GlobalEnv.getVid();
                    new AlertDialog.Builder(ActivityStackUtil.getTopActivity(), com.facebook.react.R.style.Theme_ReactNative_AppCompat_Light)
                            .setTitle("Shell Info")
                            .setMessage(String.format(Locale.CHINA, "GID: %s\nVID: %s", gid, vid))
                            .setPositiveButton("\u590d\u5236GID", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The positive button copies only the GID, as plain text with
                                    // a null label.
                                    ClipboardManager cm = (ClipboardManager) ApplicationUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    // 将文本内容放到系统剪贴板里。
                                    cm.setPrimaryClip(ClipData.newPlainText(null, gid));
                                }
                            })
                            .setNegativeButton("\u5173\u95ed", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            };

        });
    }

    /**
     * Produces {"errorCode": code, "errorMessage": message}; a put failure is logged and the
     * object, possibly partial, is still returned.
     */
    private static JSONObject buildErrorJson(int errorCode, String message) {
        JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("errorCode", errorCode);
            errorJson.put("errorMessage", message);
        } catch (Exception e) {
            Logger.error(TAG, ThrowableStringifier.stringify(e));
        }
        return errorJson;
    }

    private static void sendSchemeEvent(ReactContext reactContext, String url, String callbackId) {
        WritableMap params = Arguments.createMap();
        params.putString("url", url);
        params.putString("callbackId", callbackId);
        Logger.error("Scheme", "\u7ed9 JS \u53d1\u9001scheme\u6d88\u606f: url=" + url);
        // reactContext is dereferenced directly, so it must be non-null by the time the flow
        // finishes.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("rnx_internal_receiveScheme", params);
    }

}
