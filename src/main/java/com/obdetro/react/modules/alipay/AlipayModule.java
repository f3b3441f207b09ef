/*
 * Bridges Alipay payments and password-free payment authorisation into React Native. alipay runs
 * the SDK's PayTask on a new thread and returns status, result and memo through the callback.
 * avoidPasswordPaymentSignedAuthorization opens the Alipay app through a URL scheme and parks its
 * promise in the static sPromise. That promise is settled later, when onPayQuietlyResult receives
 * the returning intent and resolves it with the URI's query parameters. isAlipayInstall scans the
 * installed packages for the Alipay package name.
 */
package com.obdetro.react.modules.alipay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.devsupport.log.Lg;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.core.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlipayModule extends ReactContextBaseJavaModule {
    /**
     * These string codes are used as promise reject codes for
     * avoidPasswordPaymentSignedAuthorization.
     */
    private static final String ERR_DUPLICATED_CALL = "1";
    private static final String ERR_PARAM_NULL = "2";
    private static final String ERR_NO_ACTIVITY = "3";
    private static final String ERR_INTENT_NOT_RESOLVED = "4";
    private static final String ERR_ENCODE_EXCEPTION = "5";
    /**
     * Static so the static onPayQuietlyResult can reach it. It holds at most one pending
     * authorisation.
     */
    private static Promise sPromise;

    public AlipayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXAliPayApiManager";
    }

    @ReactMethod
    public void alipay(final String orderInfo, final Callback callback) {
        final Activity activity = getCurrentActivity();
        // Without an activity nothing runs, and the callback is never invoked.
        if (activity != null) {
            Runnable payRunnable = new Runnable() {
                                         @Override
                                         public void run() {
                                             PayTask alipay = new PayTask(activity);
                                             // payV2 is called on its own thread rather than the
                                             // bridge thread, and the callback is invoked from
                                             // that thread once it returns.
                                             Map<String, String> result = alipay.payV2(orderInfo, true);
                                             if (callback != null) {
                                                 // Missing status, result or memo values reach
                                                 // JavaScript as empty strings, not null.
                                                 DevDefaults payResult = new DevDefaults(result);
                                                 WritableMap writableMap = Arguments.createMap();
                                                 writableMap.putString("resultStatus", StringUtils.nullToEmpty(payResult.getResultStatus()));
                                                 writableMap.putString("result", StringUtils.nullToEmpty(payResult.getResult()));
                                                 writableMap.putString("memo", StringUtils.nullToEmpty(payResult.getMemo()));
                                                 callback.invoke(writableMap);
                                             }
                                         }
                                     };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }


    @ReactMethod
    public void avoidPasswordPaymentSignedAuthorization(String authParams, Promise promise) {
        if (TextUtils.isEmpty(authParams)) {
            promise.reject(ERR_PARAM_NULL, "参数错误");
            return;
        }
        try {
            final Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject(ERR_NO_ACTIVITY, "No Activity");
                return;
            }
            // authParams is URL-encoded as UTF-8 and appended as the url query value. An encoding
            // failure lands in the catch below with code "5".
            final String url = "alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(authParams, "utf-8");
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The app must be able to handle the intent before sPromise is touched, so a failed
            // launch leaves an earlier pending call alone.
            if (intent.resolveActivity(getReactApplicationContext().getPackageManager()) == null) {
                promise.reject(ERR_INTENT_NOT_RESOLVED, "无法处理Intent");
                return;
            }

            // A new request rejects the previous pending promise with code "1" and then takes its
            // place.
            if (sPromise != null) {
                sPromise.reject(ERR_DUPLICATED_CALL, "重复调用");
            }
            sPromise = promise;

            // If startActivity throws, the error is only logged and the promise stays pending in
            // sPromise until a later call or result settles it.
            getReactApplicationContext().runOnJSQueueThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Logger.warn(getName(), e.toString());
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            promise.reject(ERR_ENCODE_EXCEPTION, "编码错误");
        }
    }

    @ReactMethod
    public void isAlipayInstall(Promise promise) {
        PackageManager pm = getReactApplicationContext().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        boolean isInstalled = false;
        if (packages != null) {
            for (PackageInfo info : packages) {
                // Matching stops at the first package with this name.
                if (info != null && "com.eg.android.AlipayGphone".equals(info.packageName)) {
                    isInstalled = true;
                    break;
                }
            }
        }
        promise.resolve(isInstalled);
    }

    /**
     * Does nothing when no authorisation is pending. Clearing sPromise afterwards means each
     * result resolves a promise at most once.
     */
    public static void onPayQuietlyResult(Intent intent) {
        if (sPromise != null) {
            sPromise.resolve(getPayQuietlyResult(intent));
            sPromise = null;
        }
    }

    /**
     * Returns an empty map when the intent, its data or its query names are missing. Otherwise
     * every non-empty key is copied; for example, a URI ending in ?a=1&b= yields {a: "1", b: ""}.
     */
    private static WritableMap getPayQuietlyResult(Intent intent) {
        WritableMap writableMap = Arguments.createMap();
        if (intent == null) {
            return writableMap;
        }

        Uri result = intent.getData();
        if (result == null) {
            return writableMap;
        }

        try {
            Set<String> set = result.getQueryParameterNames();
            if (set == null) {
                return writableMap;
            }
            for (String key : set) {
                if (!TextUtils.isEmpty(key)) {
                    String value = result.getQueryParameter(key);
                    writableMap.putString(key, value);
                }
            }
        } catch (UnsupportedOperationException e) {
            Lg.e("Alipay", e.getMessage(), e);
        }
        return writableMap;
    }
}
