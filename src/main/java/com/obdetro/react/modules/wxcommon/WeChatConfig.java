/*
 * Holds one app id in a static field shared process-wide; it stays null until set.
 */
package com.obdetro.react.modules.wxcommon;

public class WeChatConfig {
    private static String sAppId;
    public static void setAppId(String appID){
        sAppId = appID;
    }
    public static String getAppId(){
        return sAppId;
    }
}
