/*
 * Receives results from WeChat's open SDK without showing anything. onCreate initializes the
 * shared API if needed, hands it the launching intent with this activity as handler, and finishes
 * at once. handleIntent calls back onReq, which passes every request to WXLaunchMiniModule, or
 * onResp, which routes each response by its type to the login, share or mini program handler.
 */
package com.garronix.customer.android.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.obdetro.react.modules.wxlaunchminiprogram.WXLaunchMiniModule;
import com.obdetro.react.modules.wxlogin.WXLoginModule;
import com.obdetro.react.modules.wxshare.WXShareEmitter;
import com.obdetro.react.wxapi.WXApiHolder;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调页：微信通过 <applicationId>.wxapi.WXEntryActivity 把登录、分享、小程序的结果和请求交给本应用
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before getWXAPI, so the API it returns has been set up.
        WXApiHolder.initIfNeed(getApplicationContext());
        WXApiHolder.getWXAPI().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        WXLaunchMiniModule.sendReqToJS(req);
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                // The cast depends on the type check: a COMMAND_SENDAUTH response is treated as a
                // SendAuth.Resp.
                WXLoginModule.onAuthResult((SendAuth.Resp) resp);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                WXShareEmitter.sendRespToJs(resp);
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                WXLaunchMiniModule.sendRespToJs(resp);
                break;
            // Responses of any other type are dropped.
            default:
                break;
        }
    }
}
