/*
 * Follows a WeChat login answer from the SDK's message channel back to JS. WXLoginModule.auth is
 * called with state s1. A SendAuth.Resp with a code and that state is then written into a bundle
 * and sent with MMessageActV2 to this app's package. The intent the SDK starts must name an
 * exported activity declared in the manifest. That activity is created from the intent and must
 * finish at once, and the auth Answer must then hold errCode 0 with the code and the state.
 */
package com.garronix.customer.android.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.wxlogin.WXLoginModule;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatsLoginAnswerReachesJsWithItsCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Answer auth = new Answer();
        new WXLoginModule(new ReactApplicationContext(app)).auth(JavaOnlyMap.of("scope", "snsapi_userinfo", "state", "s1"), auth);

        // WeChat (the host here) answers through the SDK's channel, to the page the SDK names
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        resp.state = "s1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The bundle carries the SDK's message token in addition to the response fields written by
        // toBundle.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(app, args));
        // send starts an activity in this package; Robolectric records the intent rather than
        // running it, so it is taken from the shadow.
        Intent answer = shadowOf(app).getNextStartedActivity();
        ActivityInfo declared = app.getPackageManager().getActivityInfo(answer.getComponent(), 0);
        // The activity receiving the answer must be exported because WeChat, another app, starts
        // it.
        assertTrue(declared.exported);

        // The class is loaded by the name the manifest declares, so the test follows whichever
        // activity the SDK targets.
        Activity page = Robolectric.buildActivity(Class.forName(declared.name).asSubclass(Activity.class), answer).create().get();
        assertTrue(page.isFinishing());
        assertEquals("0 c0de s1", auth.map().getInt("errCode") + " " + auth.map().getString("code") + " " + auth.map().getString("state"));
    }
}
