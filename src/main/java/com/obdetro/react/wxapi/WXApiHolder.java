/*
 * Keeps one process-wide WeChat SDK API object, created and registered with the configured app id
 * on the first initIfNeed call and cleared by releaseWXAPI.
 */
package com.obdetro.react.wxapi;

import android.content.Context;

import com.obdetro.react.modules.wxcommon.WXConfig;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXApiHolder {
  private static IWXAPI sAPI;

  public static synchronized void initIfNeed(Context context) {
    if (sAPI == null) {
      sAPI = WXAPIFactory.createWXAPI(context, WXConfig.getAppId());
      // 将该app注册到微信
      sAPI.registerApp(WXConfig.getAppId());
    }
  }

  /**
   * Not synchronized; returns null before initIfNeed or after releaseWXAPI.
   */
  public static IWXAPI getWXAPI() {
    return sAPI;
  }

  public static synchronized void releaseWXAPI() {
    sAPI = null;
  }
}
