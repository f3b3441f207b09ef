/*
 * Data holder filled from JSON by Jackson: a version and checksum, dependency groups, per-app
 * download entries, force and delivery flags, a patch location and server time. Unknown JSON
 * fields are ignored at every level, and appsToString turns the app list into one line of text.
 */
package com.evsafen.sdk.update;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.sdk.annotation.Keep;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
public class NewAppInfo {
    public static final String TAG = "NewAppInfo";
    public String version;
    public String checksum;//校验码
    public List<DependencyInfo> dependency;//依赖项
    public List<AppInfo> apps;//apk信息集合
    public boolean forceUpdate; //是否强制更新
    public boolean updateByNative; //"true"native java更新,false http更新
    public String updateUrl; //"http更新的url"
    public String updateMessage; //更新详情
    public String vid;
    public String patchUrl; // patch地址
    public String patchChecksum; // patch md5
    public String taskId;
    public long serverTime;//服务器时间


    /**
     * 依赖组合
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DependencyInfo {

        public String name;

        public String[] libraries;

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppInfo {

        public String appName;

        public String downloadUrl;

        public String versionName;

        public String md5;
        public String packageName;
    }


    /**
     * 获取新版本基本信息
     */
    public String appsToString() {
        // Each app adds one segment with no separator, and each segment shows the top-level
        // version as appVersionCode; two apps give "appName:a appVersionCode:2 downloadUrl:u1
        // md5:m1appName:b appVersionCode:2 ...". A null apps list gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (apps != null) {
            for (AppInfo app : apps) {
                sb.append("appName:").append(app.appName)
                        .append(" appVersionCode:").append(version)
                        .append(" downloadUrl:").append(app.downloadUrl)
                        .append(" md5:").append(app.md5);
            }
        }

        return sb.toString();
    }

}
