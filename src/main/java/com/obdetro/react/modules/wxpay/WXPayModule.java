/*
 * Exposes WeChat Pay to JavaScript as the native module RNXWXPay. pay() copies optional fields
 * from a JS map into a PayReq, stores the JS callback in a static slot and sends the request
 * through the shared WXApiHolder API. The first of three events invokes that callback and clears
 * it: a pay response reaching onPayResult(PayResp), a newer pay() call (code -100), or the host
 * resuming (user-cancel code). As a result, at most one payment waits at a time. The module
 * receives host lifecycle events from initialize() until the catalyst instance is destroyed.
 */
package com.obdetro.react.modules.wxpay;

import android.support.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.wxcommon.WXConfig;
import com.obdetro.react.wxapi.WXApiHolder;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.evsafen.sdk.core.StringUtils;

/**
 * 微信支付的Native Module
 */

public class WXPayModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    // 重复支付运行结果代码
    private static final int CODE_DUPLICATE_CALL = -100;

    /**
     * JS map keys copied into the PayReq fields of the same name; a missing key leaves that field
     * unset.
     */
    private static final String KEY_PARTNER_ID = "partnerId";
    private static final String KEY_PREPAY_ID = "prepayId";
    private static final String KEY_PACKAGE_VALUE = "packageValue";
    private static final String KEY_NONCE_STR = "nonceStr";
    private static final String KEY_TIMESTAMP = "timeStamp";
    private static final String KEY_SIGN = "sign";

    /**
     * Callback of the single waiting payment. It is static so that the static onPayResult can
     * reach it, and it is null when nothing is waiting.
     */
    private static Callback sPayCallback;

    public WXPayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXWXPay";
    }

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, onHostResume would never run to settle a payment left waiting
        // when the app returns to the foreground.
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Releases the shared WeChat API and stops lifecycle callbacks for this context.
        WXApiHolder.releaseWXAPI();
        getReactApplicationContext().removeLifecycleEventListener(this);
    }

    /**
     * A null map is answered at once with ERR_USER_CANCEL and nothing is sent. Otherwise the
     * request is built and sent, and the callback is answered later by one of the paths in
     * onPayResult or onHostResume.
     */
    @ReactMethod
    public void pay(final ReadableMap payParam, Callback callback) {
        if (payParam == null) {
            callback.invoke(getResultMap(BaseResp.ErrCode.ERR_USER_CANCEL));
            return;
        }
        // Ensures the shared API exists before getWXAPI is read below.
        WXApiHolder.initIfNeed(getReactApplicationContext());
        PayReq request = new PayReq();

        // The app id comes from WXConfig, never from the JS map.
        request.appId = WXConfig.getAppId();

        if (payParam.hasKey(KEY_PARTNER_ID)) {
            request.partnerId = payParam.getString(KEY_PARTNER_ID);
        }
        if (payParam.hasKey(KEY_PREPAY_ID)) {
            request.prepayId = payParam.getString(KEY_PREPAY_ID);
        }
        if (payParam.hasKey(KEY_PACKAGE_VALUE)) {
            request.packageValue = payParam.getString(KEY_PACKAGE_VALUE);
        }
        if (payParam.hasKey(KEY_NONCE_STR)) {
            request.nonceStr = payParam.getString(KEY_NONCE_STR);
        }
        if (payParam.hasKey(KEY_TIMESTAMP)) {
            request.timeStamp = payParam.getString(KEY_TIMESTAMP);
        }
        if (payParam.hasKey(KEY_SIGN)) {
            request.sign = payParam.getString(KEY_SIGN);
        }

        IWXAPI api = WXApiHolder.getWXAPI();

        if (api!= null) {
            // An earlier payment still waiting gets CODE_DUPLICATE_CALL (-100) before its callback
            // is replaced, so the older JS caller is still answered.
            if (sPayCallback != null){
                onPayResult(CODE_DUPLICATE_CALL);
            }
            sPayCallback = callback;
            // The callback is stored before sendReq, so a response delivered any time afterwards
            // finds it.
            api.sendReq(request);
        }

    }

    /**
     * Entry point for delivered pay responses. A response arriving when no callback is waiting
     * (already answered on resume or by a duplicate call) is dropped.
     */
    public static void onPayResult(PayResp payResp) {
        if (sPayCallback != null) {
            WritableMap resultMap = getResultMap(payResp);

            sPayCallback.invoke(resultMap);
            sPayCallback = null;
        }
    }

    /**
     * A null response yields an empty map. Otherwise the map holds errCode plus errString and
     * returnKey, both passed through StringUtils.nullToEmpty.
     */
    @NonNull
    private static WritableMap getResultMap(PayResp payResp) {
        WritableMap resultMap = Arguments.createMap();
        if (payResp != null) {
            resultMap.putInt("errCode", payResp.errCode);
            resultMap.putString("errString", StringUtils.nullToEmpty(payResp.errStr));
            resultMap.putString("returnKey", StringUtils.nullToEmpty(payResp.returnKey));
        }
        return resultMap;
    }

    /**
     * Dereferences sPayCallback without a check; both callers test it for null first.
     */
    private static void onPayResult(int code) {
        WritableMap resultMap = getResultMap(code);

        sPayCallback.invoke(resultMap);
        sPayCallback = null;
    }

    @NonNull
    private static WritableMap getResultMap(int code) {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", code);
        return resultMap;
    }

    public void onHostStart() {

    }

    public void onHostStop() {

    }

    @Override
    public void onHostResume() {
        // 处理用户取消支付后应用从前台回到重新调用JS的问题
        if (sPayCallback != null) {
            // Settling here as a cancel means a PayResp delivered afterwards finds no callback and
            // is ignored.
            onPayResult(BaseResp.ErrCode.ERR_USER_CANCEL);
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }
}
