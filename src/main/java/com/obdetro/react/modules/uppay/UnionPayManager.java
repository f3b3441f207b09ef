/*
 * Bridges a UnionPay payment SDK to React Native. JavaScript calls the @ReactMethod entry points,
 * and each takes a new request id from a shared counter and tags its log lines with it. The two
 * payment starts run on the UI thread and register a one-shot activity-result listener before
 * launching the SDK. That listener later hands the returned Intent to payBack, which builds a JSON
 * string that resolve parses into a JS map. The SE-info query answers through an SDK callback
 * instead, and the package query answers at once from PackageManager.
 */
package com.obdetro.react.modules.uppay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.unionpay.UPPayAssistEx;
import com.unionpay.UPQuerySEPayInfoCallback;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.utils.ShellUtils;
import com.evsafen.sdk.utils.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionPayManager extends ReactContextBaseJavaModule {
    public static final String TAG = "UnionPayManager";
    /**
     * Shared by every instance and method, and pre-incremented, so the first request gets id 1.
     * Ids only label log lines; they are passed to payBack and resolve for the same purpose.
     */
    private static int idCounter = 0;

    public UnionPayManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // The name under which JavaScript finds this module among the native modules.
        return "RNXUnionPayManager";
    }

    @ReactMethod
    public void isPaymentAppInstalled(final Promise promise) {
        // Resolves with whatever the SDK check returns; this method has no reject path.
        promise.resolve(UPPayAssistEx.checkWalletInstalled(getReactApplicationContext()));
    }


    @ReactMethod
    public void startPay(final String tn, final String mode, final Promise promise) {
        final int requestId = ++idCounter;
        log(requestId, "startPay");
        // The SDK is launched from the current Activity, so the work is posted to the UI thread.
        // The promise is settled later, either in this block on failure or by the listener when
        // the payment screen returns.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getCurrentActivity();
                log(requestId, "activity got");
                final ActivityEventListener abl = new ActivityEventListener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // The listener removes itself first so it handles only one result. It does
                        // not compare requestCode, so any activity result arriving while it is
                        // registered is taken as the payment result.
                        getReactApplicationContext().removeActivityEventListener(this);
                        payBack(data, promise, requestId);
                    }

                    @Override
                    public void onNewIntent(Intent intent) {
                    }
                };

                // Registered before the launch, so the listener is already in place when the
                // payment screen returns.
                getReactApplicationContext().addActivityEventListener(abl);
                try {
                    int code = UPPayAssistEx.startPay(activity, null, null, tn, mode);
                    log(requestId, "startPay invoked: " + code);
                    // Zero means the SDK launched, and the promise is left for onActivityResult.
                    // Any other code falls through to the rejection below.
                    if (code == 0) {
                        return;
                    }
                } catch (Exception e) {
                    // On an exception the listener is removed as well, so a later activity result
                    // is not passed to payBack for a promise that is already rejected.
                    String error = ThrowableStringifier.stringify(e);
                    log(requestId, "startPay exception: " + error);
                    promise.reject("fail", error);
                    getReactApplicationContext().removeActivityEventListener(abl);
                    return;
                }
                //fail flow
                getReactApplicationContext().removeActivityEventListener(abl);
                // For a non-zero start code the listener is dropped and JavaScript receives
                // PLUGIN_NOT_FOUND as the message.
                promise.reject("fail", "PLUGIN_NOT_FOUND");
            }
        });
    }

    /**
     * Same flow as startPay, but it launches the secure-element payment for the given seType. A
     * non-zero start code rejects with SEPAY_NOT_FOUND followed by that seType.
     */
    @ReactMethod
    public void startSEPay(final String tn, final String mode, final String seType, final Promise promise) {
        final int requestId = ++idCounter;
        log(requestId, "startSEPay");
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getCurrentActivity();
                log(requestId, "activity got");
                final ActivityEventListener abl = new ActivityEventListener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        getReactApplicationContext().removeActivityEventListener(this);
                        payBack(data, promise, requestId);
                    }

                    @Override
                    public void onNewIntent(Intent intent) {
                    }
                };
                getReactApplicationContext().addActivityEventListener(abl);
                try {
                    int code = UPPayAssistEx.startSEPay(activity, null, null, tn, mode, seType);
                    log(requestId, "startSEPay invoked: " + code);
                    if (code == 0) {
                        return;
                    }
                } catch (Exception e) {
                    String error = ThrowableStringifier.stringify(e);
                    log(requestId, "startSEPay exception: " + error);
                    promise.reject("fail", error);
                    getReactApplicationContext().removeActivityEventListener(abl);
                    return;
                }
                //fail flow
                getReactApplicationContext().removeActivityEventListener(abl);
                promise.reject("fail", "SEPAY_NOT_FOUND " + seType);
            }
        });
    }

    /**
     * Turns the payment Intent into the JSON string that resolve parses. With no Intent or no
     * extras, the last 200 logcat lines are captured but only their stderr is logged, and the
     * promise resolves with an empty code instead of rejecting.
     */
    private void payBack(Intent data, Promise promise, int requestId) {
        if (data == null || data.getExtras() == null) {
            // exec logcat to find error
            ShellUtils.CommandResult result = ShellUtils.exec("logcat -v threadtime -t 200", false);
            if (!TextUtils.isEmpty(result.stderr)) {
                log(requestId, "ErrorLog " + result.stderr);
            }
            // resolve with an empty code
            resolve(promise, "{\"code\":\"\"}", requestId);
        } else {
            Bundle bundle = data.getExtras();
            String pay_result = bundle.getString("pay_result");
            String data_json = bundle.getString("result_data");
            // A missing pay_result becomes an empty code, so the format below never inserts the
            // text null.
            if (TextUtils.isEmpty(pay_result))
                pay_result = "";
            String jsonStr;
            if (!TextUtils.isEmpty(data_json)) {
                // pay_result goes inside quotes, while result_data is inserted raw as a JSON
                // value. For pay_result success and result_data {"a":1}, the string is
                // {"code":"success","data":{"a":1}}. If result_data is not valid JSON, resolve
                // rejects with 1010.
                jsonStr = String.format(Locale.CHINA, "{\"code\":\"%s\",\"data\":%s}", pay_result, data_json);
            } else {
                jsonStr = String.format(Locale.CHINA, "{\"code\":\"%s\"}", pay_result);
            }
            log(requestId, "payBack: " + jsonStr);
            resolve(promise, jsonStr, requestId);
        }
    }

    @ReactMethod
    public void getSEPayInfo(final Promise promise) {
        final int requestId = ++idCounter;
        log(requestId, "getSEPayInfo");
        // The SDK answers through this callback. onError rejects with 1001 and a JSON text of the
        // four error fields, and onResult resolves a map. A failure while building either answer
        // rejects with 1002.
        UPQuerySEPayInfoCallback mCallback = new UPQuerySEPayInfoCallback() {
            @Override
            public void onError(String seName, String seType, String errorCode, String errorDesc) {
                JSONObject json = new JSONObject();
                try {
                    json.put("seName", seName);
                    json.put("seType", seType);
                    json.put("errorCode", errorCode);
                    json.put("errorDesc", errorDesc);
                    log(requestId, "getSEPayInfo onError :  seName: " + seName + " seType: " + seType + " errorCode: " + errorCode + " errorDesc: " + errorDesc);
                } catch (Exception e) {
                    String error = ThrowableStringifier.stringify(e);
                    log(requestId, "getSEPayInfo onError exception: " + error);
                    promise.reject("1002", error);
                    return;
                }
                promise.reject("1001", json.toString());
            }

            @Override
            public void onResult(String seName, String seType, int cardNumbers, Bundle reserved) {
                WritableMap res = Arguments.createMap();
                try {
                    res.putString("seType", seType);
                    res.putString("seName", seName);
                    res.putInt("cardNumbers", cardNumbers);
                    // reserved is optional and is converted from a Bundle only when present, so
                    // the JS map may lack that key.
                    if (reserved != null) {
                        res.putMap("reserved", Arguments.fromBundle(reserved));
                    }
                } catch (Exception e) {
                    String error = ThrowableStringifier.stringify(e);
                    log(requestId, "getSEPayInfo exception : " + error);
                    promise.reject("1002", error);
                    return;
                }

                promise.resolve(res);
                log(requestId, "getSEPayInfo onResult :  seName: " + seName + " seType: " + seType + " cardNumbers: " + cardNumbers + " reserved: " + (reserved == null ? "" : reserved.toString()));
            }
        };
        try {
            // The returned code is only logged, and the promise waits for the callback. Only an
            // exception thrown by this call itself rejects here, with a crash: prefix.
            int code = UPPayAssistEx.getSEPayInfo(getReactApplicationContext(), mCallback);
            log(requestId, "getSEPayInfo invoked: " + code);
        } catch (Exception e) {
            String error = ThrowableStringifier.stringify(e);
            log(requestId, "getSEPayInfo exception: " + error);
            promise.reject("1002", "crash: " + error);
        }
    }

    /**
     * Resolves an array of maps with packageName, versionName and versionCode for installed
     * packages. A null or empty pkgs list means no filter, so every installed package is returned;
     * otherwise only the names in pkgs are kept. A null PackageManager rejects with 1001, and a
     * null package list rejects with 1002.
     */
    @ReactMethod
    public void getInstalledPackageInfo(ReadableArray pkgs, Promise promise) {
        final int requestId = ++idCounter;
        log(requestId, "getInstalledPackageInfo");
        final String error;
        PackageManager pm = getReactApplicationContext().getPackageManager();
        if (pm == null) {

            error = "PackageManager is null";
            promise.reject("1001", error);
            log(requestId, error);
        } else {
            List<PackageInfo> installed = pm.getInstalledPackages(1);
            if (installed == null) {
                error = "Get Installed Packages is null";
                promise.reject("1002", error);
                log(requestId, error);
            } else {
                WritableArray re = Arguments.createArray();
                StringBuilder logBuffer = new StringBuilder();
                Set<String> pkgFilter = new HashSet<>();
                if (pkgs != null) {
                    logBuffer.append("pkgs: [");
                    for (int i = 0; i < pkgs.size(); i++) {
                        String pkg = pkgs.getString(i);
                        pkgFilter.add(pkg);
                        logBuffer.append(pkg).append(",");
                    }
                    logBuffer.append("]");
                }
                logBuffer.append("installed:[");
                for (PackageInfo info : installed) {
                    // An empty filter passes everything. Duplicates in pkgs collapse in the set,
                    // so each installed package is added at most once.
                    if (!pkgFilter.isEmpty() && !pkgFilter.contains(info.packageName))
                        continue;
                    WritableMap map = Arguments.createMap();
                    map.putString("packageName", info.packageName);
                    map.putString("versionName", info.versionName);
                    map.putInt("versionCode", info.versionCode);
                    logBuffer.append(info.packageName)
                            .append(":")
                            .append(info.versionName).append(", ");
                    re.pushMap(map);
                }
                // The log lists the requested names, then name:versionName pairs, for example
                // pkgs: [a,]installed:[a:1.0, ].
                log(requestId, "getInstalledPackageInfo result " + logBuffer.append("]").toString());
                promise.resolve(re);
            }
        }
    }

    /**
     * Parses a JSON object string and resolves the promise with it as a JS map. Text that cannot
     * be parsed rejects with 1010 instead, and the error is logged under the request id.
     */
    public void resolve(Promise promise, String jsonStr, int requestId) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            promise.resolve(Arguments.fromJsonObject(jsonObject));
        } catch (JSONException e) {
            String error = ThrowableStringifier.stringify(e);
            promise.reject("1010", error);
            log(requestId, "resolve: " + error);
        }
    }

    /**
     * Every log line carries the request id in brackets, for example [3] startPay, so the entries
     * of one call can be grouped.
     */
    private void log(int requestId, String msg) {
        Logger.info(TAG, "[" + requestId + "] " + msg);
    }
}
