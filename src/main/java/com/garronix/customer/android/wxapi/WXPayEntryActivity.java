/*
 * Receives the payment result WeChat delivers to this activity and forwards it to WXPayModule;
 * every other response type is dropped here.
 */
package com.garronix.customer.android.wxapi;

import com.obdetro.react.modules.wxpay.WXPayModule;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * 微信支付回调页：微信通过 <applicationId>.wxapi.WXPayEntryActivity 把支付结果交给本应用
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        // Only pay commands are cast to PayResp and forwarded; other responses are not passed on
        // to the parent's onResp either.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WXPayModule.onPayResult((PayResp) resp);
        }
    }
}
