/*
 * Launches a WeChat mini program from JS and relays WeChat requests and responses back to JS as
 * device events. Each module instance adds its event emitter, as a weak reference, to one static
 * list when it is initialized. The static methods `sendReqToJS` and `sendRespToJs` prune cleared
 * references and then emit each event through every remaining emitter. `launchMiniProgram` builds
 * the request and settles its promise by whether sending it succeeded.
 */
package com.obdetro.react.modules.wxlaunchminiprogram;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.modules.wxshare.WXShareHelper;
import com.obdetro.react.wxapi.WXApiHolder;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WXLaunchMiniModule extends ReactContextBaseJavaModule{
    public static String NAME = "RNXWXLaunchMiniProgram";
    private DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter;
    /**
     * Shared by all instances so the static senders can reach every React context. Weak references
     * keep the list from holding emitters of torn-down contexts.
     */
    private static List<WeakReference<DeviceEventManagerModule.RCTDeviceEventEmitter>> list = new ArrayList<>();

    public WXLaunchMiniModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        // An instance only receives relayed events after this runs.
        mEventEmitter = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        list.add(new WeakReference<DeviceEventManagerModule.RCTDeviceEventEmitter>(mEventEmitter));
        // Pruning on each registration stops dead references from piling up across reloads.
        cleanList();

        WXApiHolder.initIfNeed(getReactApplicationContext());
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * 拉起微信小程序
     * @param userName 小程序 username
     * @param path 拉起小程序页面的路径
     * @param miniprogramType 拉起小程序的类型
     */
    @ReactMethod
    public void launchMiniProgram(String userName, String path, int miniprogramType, final Promise promise) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        req.miniprogramType = miniprogramType;
        // The transaction tag is built by the share helper from this prefix.
        req.transaction = WXShareHelper.withTimestamp("mini_program");
        // The API is set up again if a host's teardown released it; the promise only reports
        // whether the request was sent, not the mini program's outcome.
        WXApiHolder.initIfNeed(getReactApplicationContext());
        boolean result = WXApiHolder.getWXAPI().sendReq(req);
        if (!result) {
            // Rejects with code "0" when `sendReq` returns false.
            promise.reject("0", "Launch mini program fail");
        } else {
            promise.resolve("succ");
        }
    }

    public static void sendReqToJS(BaseReq baseReq){
        cleanList();
        for (WeakReference<DeviceEventManagerModule.RCTDeviceEventEmitter> emitter:list) {
            // A fresh map is built for each emitter because a map passed across to JS is consumed
            // by that one emit.
            WritableMap eventData = Arguments.createMap();
            eventData.putInt("type",baseReq.getType());
            eventData.putString("openId",baseReq.openId);
            emitter.get().emit("rnxShowMessageFromWXReq",eventData);
        }
    }

    /**
     * Walks by index and steps back after each removal so the element that shifts into the freed
     * slot is still checked. Example: dead, dead, live — remove at 0, back to 0, remove again,
     * leaving only live.
     */
    private static void cleanList() {
        for (int i=0; i<list.size(); i++){
            if (list.get(i).get()==null){
                list.remove(i);
                i--;
            }
        }
    }


    /**
     * Sent as "rnxLaunchMiniProgramResp" with type, errorCode, errStr and openId to every live
     * emitter. Only `launchMiniProgram`'s promise tells JS whether the request went out; the
     * outcome arrives here.
     */
    public static void sendRespToJs(BaseResp baseResp) {
        cleanList();
        for (WeakReference<DeviceEventManagerModule.RCTDeviceEventEmitter> emitter:list) {
            WritableMap eventData = Arguments.createMap();
            eventData.putInt("type", baseResp.getType());
            eventData.putInt("errorCode",baseResp.errCode);
            eventData.putString("errStr",baseResp.errStr);
            eventData.putString("openId",baseResp.openId);
            emitter.get().emit("rnxLaunchMiniProgramResp",eventData);
        }
    }
}
