/*
 * Checks that a WeChat share response given to WXShareEmitter's static sendRespToJs reaches JS of
 * an initialised context as "rnxSendMessageToWXResp", carrying its error code and type.
 */
package com.obdetro.react.modules.wxshare;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.views.TestReactHost;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXShareEmitterTest {

    @Test
    public void aShareResultReachesJsOfEachInitialisedContext() {
        TestReactHost host = new TestReactHost(RuntimeEnvironment.getApplication());
        WXShareEmitter module = new WXShareEmitter(host.context);
        // Initialising the module is what makes its context one that sendRespToJs reaches.
        module.initialize();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancelled";
        WXShareEmitter.sendRespToJs(resp);
        // Each recorded event holds the event name at index 1 and its data at index 2.
        assertEquals("rnxSendMessageToWXResp", host.jsEvents.get(0)[1]);
        ReadableMap data = (ReadableMap) host.jsEvents.get(0)[2];
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, data.getInt("errorCode"));
        // The type in the data is the response's own getType, not a fixed number.
        assertEquals(resp.getType(), data.getInt("type"));
    }
}
