// Stand-in for the Umeng share SDK's platform configuration: keeps the app ids and keys given for
// each platform.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stores the ids and keys per platform, and this stub never reads them back out.
 */
public class PlatformConfig {
    private static final Map<SHARE_MEDIA, String[]> sConfigs = new EnumMap<>(SHARE_MEDIA.class);

    public static synchronized void setQQZone(String appId, String appKey) {
        sConfigs.put(SHARE_MEDIA.QQ, new String[]{appId, appKey});
        sConfigs.put(SHARE_MEDIA.QZONE, new String[]{appId, appKey});
    }

    public static synchronized void setWeixin(String appId, String appSecret) {
        sConfigs.put(SHARE_MEDIA.WEIXIN, new String[]{appId, appSecret});
        sConfigs.put(SHARE_MEDIA.WEIXIN_CIRCLE, new String[]{appId, appSecret});
        sConfigs.put(SHARE_MEDIA.WEIXIN_FAVORITE, new String[]{appId, appSecret});
    }

    public static synchronized void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
        sConfigs.put(SHARE_MEDIA.SINA, new String[]{appKey, appSecret, redirectUrl});
    }
}
