/*
 * At startup, initializes the config center and then applies three settings from it: the UELog
 * implementation name, a UELog pattern filter and BLog file options. It applies them again
 * whenever the config center reports a change. The strategy and filter steps keep the last applied
 * value and skip work when it is unchanged, while the BLog step pushes its values every time.
 * Finally it hands the certificate hashes from CertificatePinner2 to SslHelper.
 */
package com.evsafen.sdk.certificate;

import android.app.Application;
import android.support.annotation.NonNull;

import com.evsafen.sdk.blog.BLog;
import com.evsafen.sdk.network.SslHelper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.SyncInit;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ConfigCenterInitHelper
 */
public class ConfigCenterInitHelper {

    @AcceptProp(name = "CONFIG_CENTER_REPEAT_REQUEST_TIME", defaultValue = "120000")
    public static long REPEAT_REQUEST_TIME;

    @SyncInit
    public static void init(Application application) {
        Logger.info("OnApplicationCreate",
                String.format("ConfigCenterInitHelper: REPEAT_REQUEST_TIME=%s", REPEAT_REQUEST_TIME));

        final ConfigCenter config = ConfigCenter.getInstance();
        // The local or bundled config is loaded inside this call, so the applies just below see it
        // before any server reply.
        config.init(application.getApplicationContext(), REPEAT_REQUEST_TIME);

        applyUeLogStrategy(config);
        applyUeLogExclude(config);
        applyBLogConfig(config);

        config.addListener(new ConfigCenter.ConfigChangeListener() {
            @Override
            public void onConfigChanged() {
                applyUeLogStrategy(config);
                applyUeLogExclude(config);
                applyBLogConfig(config);
            }
        });
        SslHelper.setPins(CertificatePinner2.getCertificateHashes());
    }

    private static String cachedUeLogStrategy;

    private static void applyUeLogStrategy(ConfigCenter config) {
        // A missing key falls back to "OLD_LOG"; setImplName runs only when the name differs from
        // the last one applied.
        String strategy = config.getString("UELogImpl", "OLD_LOG");
        if (!strategy.equals(cachedUeLogStrategy)) {
            cachedUeLogStrategy = strategy;

            UELogHelper.setImplName(strategy);
        }
    }

    private static UELogHelper.LogFilter ueLogFilter;

    private static void applyBLogConfig(ConfigCenter config) {
        /*
        统一日志客户端配置

            参数                  类型      说明                                        是否必选
            level               string    文件输入级别，可选（n，f，e,w,i,d,v）              N
            upload              boolean   是否需要上传                                   N
            maxFileLength       int       文件最大长度                                   N
            maxFileCount        int       最大文件个数                                   N
            delete              boolean   是否删除本地文件                               N
      */
        JSONObject blogConf = config.getOptJsonObject("BLogTrackSelf");

        if (blogConf != null) {
            String level = blogConf.optString("level");
            // optString yields an empty string for a missing key, so an absent or unrecognized
            // level maps to -1; for example "w" gives 3 and "n" gives 0.
            int lv = level == null ? -1 :
                    "v".equals(level) ? 6 :
                            "d".equals(level) ? 5 :
                                    "i".equals(level) ? 4 :
                                            "w".equals(level) ? 3 :
                                                    "e".equals(level) ? 2 :
                                                            "f".equals(level) ? 1 :
                                                                    "n".equals(level) ? 0 :
                                                                            -1;
            // A missing maxFileLength or maxFileCount is sent as -1, and a missing upload or
            // delete key as null; a value that is present but not boolean, such as "yes", becomes
            // true through optBoolean's fallback.
            BLog.updateConfig(
                    lv,
                    blogConf.optInt("maxFileLength", -1),
                    blogConf.optInt("maxFileCount", -1),
                    blogConf.has("upload") ? blogConf.optBoolean("upload", true) : null,
                    blogConf.has("delete") ? blogConf.optBoolean("delete", true) : null
            );
        }
    }

    private static JSONObject cachedUeLogExclude;

    /**
     * synchronized so the startup call and change-listener calls never interleave; a missing
     * config or unchanged text leaves the installed filter as it is.
     */
    private static synchronized void applyUeLogExclude(ConfigCenter config) {
        JSONObject excludeJson = config.getOptJsonObject("UELogExclude");
        if (excludeJson == null) {
            return;
        }

        if (excludeJson.toString().equals(cachedUeLogExclude == null ? null : cachedUeLogExclude.toString())) {
            return;
        }

        cachedUeLogExclude = excludeJson;

        final JSONObject exclude = excludeJson;
        UELogHelper.LogFilter filter = new UELogHelper.LogFilter() {
            @Override
            public int compareTo(@NonNull UELogHelper.LogFilter o) {
                return this.compareByHash((UELogHelper.LogFilter) o);
            }

            public int compareByHash(@NonNull UELogHelper.LogFilter o) {
                return this.hashCode() - o.hashCode();
            }

            @Override
            public boolean accept(JSONObject kv) {
                boolean result = false;
                Iterator<String> iterator = exclude.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = kv.opt(key);
                    if (value != null) {
                        JSONArray patternArr = exclude.optJSONArray(key);
                        if (patternArr != null) {
                            String text = value.toString();

                            for (int i = 0, N = patternArr.length(); i < N; i++) {
                                String pattern = patternArr.optString(i);

                                if (text.matches(pattern)) {
                                    result = true;
                                    break;
                                }
                            }

                            if (result) {
                                break;
                            }
                        }
                    }
                }

                return result;
            }
        };
        // The new filter is added before the old one is removed, so there is no moment when
        // neither filter is installed.
        UELogHelper.addFilter(filter);
        if (ueLogFilter != null) {
            UELogHelper.removeFilter(ueLogFilter);
        }
        ueLogFilter = filter;
    }
}
