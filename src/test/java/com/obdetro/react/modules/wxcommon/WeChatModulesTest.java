/*
 * Checks the WeChat modules on a phone without the WeChat app. The first test runs only WXConfig's
 * start tasks from the sync start registry, then expects a WeChat API, the configured app id as
 * the APPID constant, and a false install check. The sign-in and pay tests show that a call with
 * no options is answered at once, while a real call gets no answer until the host resumes and then
 * ends cancelled.
 */
package com.obdetro.react.modules.wxcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsafen.standardwormpex.annotation.AnnotationFinder;
import com.evsafen.standardwormpex.annotation.AsyncInitRegistry;
import com.evsafen.standardwormpex.annotation.InitTask;
import com.evsafen.standardwormpex.application.SyncInit;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.wxlogin.WXLoginModule;
import com.obdetro.react.modules.wxpay.WXPayModule;
import com.obdetro.react.wxapi.WXApiHolder;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone has no WeChat app: the API is set up by the start registry, nothing is signed in or paid. */
@RunWith(RobolectricTestRunner.class)
public class WeChatModulesTest {
    /**
     * JUnit builds a new test instance for every test, so each test gets its own context.
     */
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

    @Test
    public void theApiIsRegisteredAtStartWithTheConfiguredAppId() {
        AsyncInitRegistry.init();
        // Only tasks whose text starts with WXConfig's class name are run, so other start tasks in
        // the registry stay untouched.
        for (InitTask<Object> task : AnnotationFinder.<Object>getProvidedMethods(SyncInit.class)) {
            if (task.toString().startsWith(WXConfig.class.getName())) {
                task.invoke(RuntimeEnvironment.getApplication());
            }
        }
        // The main looper is drained before the API is checked, so work the start task posted
        // there has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(WXApiHolder.getWXAPI());
        WXAPIModule module = new WXAPIModule(context);
        assertTrue(WXConfig.getAppId().startsWith("YOUR_WX_WE_CHAT_APP_ID"));
        // The constant handed to JS must match WXConfig's app id exactly.
        assertEquals(WXConfig.getAppId(), module.getConstants().get("APPID"));
        Answer installed = new Answer();
        module.isWXAppInstalled("any", installed);
        assertEquals(false, installed.value());
    }

    @Test
    public void signInWithoutWeChatEndsCancelledOnReturn() {
        WXLoginModule module = new WXLoginModule(context);
        Answer noOptions = new Answer();
        module.auth(null, noOptions);
        // With null options the answer comes at once with errCode -2.
        assertEquals(-2, noOptions.map().getInt("errCode"));

        Answer auth = new Answer();
        module.auth(JavaOnlyMap.of("scope", "snsapi_userinfo", "state", "s1"), auth);
        // A call with options is not answered yet: no arguments have reached the answer.
        assertNull(auth.args);
        module.onHostResume();
        // Returning to the host ends the pending sign-in with the same -2 code.
        assertEquals(-2, auth.map().getInt("errCode"));
    }

    @Test
    public void payWithoutWeChatIsNeverPaid() {
        WXPayModule module = new WXPayModule(context);
        Answer noParams = new Answer();
        module.pay(null, noParams);
        // Null params are answered at once as cancelled by the user.
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, noParams.map().getInt("errCode"));

        Answer pay = new Answer();
        module.pay(JavaOnlyMap.of("partnerId", "p1", "prepayId", "wx1", "packageValue", "Sign=WXPay",
                "nonceStr", "n1", "timeStamp", "1700000000", "sign", "s1"), pay);
        // As with sign-in, the real pay call stays unanswered until the host resumes.
        assertNull(pay.args);
        module.onHostResume();
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, pay.map().getInt("errCode"));
    }
}
