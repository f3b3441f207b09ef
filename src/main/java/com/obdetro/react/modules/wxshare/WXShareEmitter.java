/*
 * Delivers WeChat message-send responses to JavaScript as the device event rnxSendMessageToWXResp.
 * On initialize, each module instance adds a weak reference to its context's device event emitter
 * to a static list shared by every instance, then prunes cleared entries. The static sendRespToJs
 * emits one event map per emitter still in the list. initialize also makes sure the shared WeChat
 * API is set up.
 */
package com.obdetro.react.modules.wxshare;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.obdetro.react.wxapi.WXApiHolder;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WXShareEmitter extends ReactContextBaseJavaModule {
    private RCTDeviceEventEmitter mEventEmitter;
    /**
     * Weak references let an emitter from a discarded React context be collected; this static list
     * does not keep it alive.
     */
    private static List<WeakReference<RCTDeviceEventEmitter>> list = new ArrayList<>();

    public WXShareEmitter(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXWXShare";
    }

    @Override
    public void initialize() {
        mEventEmitter = getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class);
        list.add(new WeakReference<>(mEventEmitter));
        cleanList();

        WXApiHolder.initIfNeed(getReactApplicationContext());
    }

    /**
     * Removes cleared references in place. The i-- revisits the same index after a removal, so [A,
     * cleared, cleared, B] ends as [A, B].
     */
    private static void cleanList() {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).get() == null) {
                list.remove(i);
                i--;
            }
        }
    }

    /**
     * 响应分享结果
     */
    public static void sendRespToJs(BaseResp resp) {
        // Pruning first drops emitters already collected. Each remaining emitter then gets its own
        // map with type, errorCode, errStr and openId.
        cleanList();
        for (WeakReference<RCTDeviceEventEmitter> eventEmitter : list) {
            RCTDeviceEventEmitter emitter = eventEmitter.get();
            WritableMap data = Arguments.createMap();
            data.putInt("type", resp.getType());
            data.putInt("errorCode", resp.errCode);
            data.putString("errStr", resp.errStr);
            data.putString("openId", resp.openId);
            emitter.emit("rnxSendMessageToWXResp", data);
        }
    }
}
