/*
 * Sends the result of an Alipay password-free authorisation back to AlipayModule. At startup it
 * registers a SchemeManager interceptor for the injected scheme's signedAuthorizationResult link.
 */
package com.obdetro.react.modules.alipay;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.obdetro.react.modules.scheme.SchemeManager;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.SyncInit;

/**
 * 支付宝支付结果接口拦截
 */
public class AlipaySchemeInitializer {

    @AcceptProp(name = "ALIPAY_SCHEME")
    public static String scheme;

    @SyncInit
    public static void init(Application application) {

        SchemeManager.getInstance();

        SchemeManager.addInterceptor2(scheme + "://signedAuthorizationResult", new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean handle(final Uri uri, String params) {
                // The URI is wrapped in an Intent because onPayQuietlyResult reads its data;
                // returning true marks the link as handled.
                Intent data = new Intent().setData(uri);
                AlipayModule.onPayQuietlyResult(data);
                Logger.warn("AlipayResult", uri.toString());
                return true;
            }
        });
    }

}
