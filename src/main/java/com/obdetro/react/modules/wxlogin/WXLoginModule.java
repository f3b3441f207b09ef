/*
 * Runs WeChat OAuth login for JS, with at most one pending callback kept in a static field. `auth`
 * stores the callback and sends a SendAuth request. The public static `onAuthResult` later
 * delivers the response fields and clears the callback. A second `auth` call while one is pending
 * first fails the earlier callback with -100. If the host resumes with a callback still pending,
 * that callback gets -2. Tearing down the instance releases the shared API.
 */
package com.obdetro.react.modules.wxlogin;

import android.support.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.wxapi.WXApiHolder;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WXLoginModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static final String KEY_SCOPE = "scope";
    private static final String KEY_STATE = "state";
    /**
     * Given to the earlier callback when a new `auth` call replaces it.
     */
    private static final int CODE_DUPLICATE_CALL = -100;
    /**
     * Static so the static response entry point can reach it without a module instance; null means
     * no login is pending.
     */
    private static Callback sAuthCallback;

    public WXLoginModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXWXLogin";
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers for host lifecycle callbacks so `onHostResume` can settle a stalled login.
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Releases the shared API object; other modules call `initIfNeed` before each use to set
        // it up again.
        WXApiHolder.releaseWXAPI();
        getReactApplicationContext().removeLifecycleEventListener(this);
    }

    @ReactMethod
    public void auth(ReadableMap options, Callback callback) {
        if (options == null) {
            // Null options answer at once with only errCode -2, and nothing is sent.
            callback.invoke(getResultMap(-2));
        } else {
            WXApiHolder.initIfNeed(getReactApplicationContext());
            SendAuth.Req req = new SendAuth.Req();
            if (options.hasKey(KEY_SCOPE)) {
                req.scope = options.getString(KEY_SCOPE);
            }
            if (options.hasKey(KEY_STATE)) {
                req.state = options.getString(KEY_STATE);
            }
            IWXAPI api = WXApiHolder.getWXAPI();
            // With no API object nothing is sent, and the callback is neither stored nor invoked.
            if (api != null) {
                if (null != sAuthCallback) {
                    // 同一时刻不允许重复调用
                    onAuthResult(CODE_DUPLICATE_CALL);
                }
                // Example: login A is pending and login B arrives, so A gets errCode -100, then B
                // is stored and its request sent.
                sAuthCallback = callback;
                api.sendReq(req);
            }
        }
    }

    @Override
    public void onHostResume() {
        // A response that arrives after this has no callback to reach and is dropped by the null
        // check in `onAuthResult`.
        if (null != sAuthCallback) {
            // 回到前台时仍未收到认证结果，以 -2 回调
            onAuthResult(-2);
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    public void onHostStart() {

    }

    public void onHostStop() {

    }

    /**
     * Ignores responses when nothing is pending, and clears the callback after invoking it so each
     * callback fires once.
     */
    public static void onAuthResult(SendAuth.Resp resp) {
        if (null != sAuthCallback) {
            WritableMap result = getResultMap(resp);
            sAuthCallback.invoke(result);
            sAuthCallback = null;
        }
    }

    @NonNull
    private static WritableMap getResultMap(SendAuth.Resp resp) {
        WritableMap result = Arguments.createMap();
        // A null response yields an empty map.
        if (resp != null) {
            result.putInt("errCode", resp.errCode);
            result.putString("code", resp.code);
            result.putString("state", resp.state);
            result.putString("lang", resp.lang);
            result.putString("country", resp.country);
        }
        return result;
    }

    /**
     * Callers check that a callback is pending before calling, since this invokes it without a
     * null check.
     */
    private static void onAuthResult(int errCode) {
        WritableMap resultMap = getResultMap(errCode);
        sAuthCallback.invoke(resultMap);
        sAuthCallback = null;
    }

    @NonNull
    private static WritableMap getResultMap(int errCode) {
        WritableMap result = Arguments.createMap();
        result.putInt("errCode", errCode);
        return result;
    }
}
