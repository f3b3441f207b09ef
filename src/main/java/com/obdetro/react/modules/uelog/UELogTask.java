/*
 * A LogEntry that carries a JSON payload and enriches and stores it when flushed. flush parses
 * content as a JSON object and adds a package_info object. That object holds the project id from
 * ReactHostManager and, when ResWizard knows the package "<projectId>_android", its version. The
 * result is saved through UELogHelper's secondary instance and echoed to the debug log.
 */
package com.obdetro.react.modules.uelog;

import com.facebook.react.bridge.ReactContext;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.tool.LogEntry;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class UELogTask extends LogEntry {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    public String content;
    public ReactContext reactContext;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public UELogTask(long time, String level, String tag, String msg, String content, ReactContext reactContext) {
        super(time, level, tag, msg);
        this.content = content;
        this.reactContext = reactContext;
    }

    public UELogTask(long time, String level, String tag, String msg, String content, ReactContext reactContext, int type) {
        super(time, level, tag, msg, type);
        this.content = content;
        this.reactContext = reactContext;
    }

    @Override
    public void flush() {
        try {
            // A null content makes flush do nothing. Malformed JSON throws into the catch below,
            // so nothing is saved and only the exception message is logged.
            if (content != null) {
                JSONObject jo = new JSONObject(content);
                JSONObject joPackage =  new JSONObject();
                String projectID = ReactHostManager.getInstance().getProjectId(reactContext);
                joPackage.put("project_id", projectID);
                ResWizard instance = ResWizard.getInstance();
                Package aPackage = instance.getPackage(projectID + "_android");
                if (aPackage!=null){
                    joPackage.put("version",aPackage.version);
                }
                // Example: content {"a":1}, project id "shop" and a package at version 5 give
                // {"a":1,"package_info":{"project_id":"shop","version":5}}; any existing
                // package_info key is overwritten.
                jo.put("package_info", joPackage);
                UELogHelper.getSecondaryInstance().saveJson(jo);
                StringBuilder builder = new StringBuilder();
                // Builds the debug tag "pkg: <app package name> \ <entry tag>"; the doubled
                // backslash in the source is a single character.
                builder.append("pkg: ").append(ApplicationUtil.getApplication().getPackageName()).append(" \\ ").append(getTag());
                Logger.debug(builder.toString(), time + " " + content);
            }
        } catch (Exception e) {
            Logger.error("RNLogTaskInfo", "Exception" + e.getMessage());
        }
    }
}
