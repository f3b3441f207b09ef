/*
 * Decides at startup which older offline-log features to keep, using stored flags and the old data
 * found on disk. init loads three flags that default to true. It turns off shop-log upload when
 * the old database is missing, and JS-log upload when the external uelogs directory is absent or
 * empty. It starts the JS offline logger only when asked and data exists. If shop upload or the
 * shop log id is still needed, it sets up the data manager and starts an uploader. Flags turned
 * off are saved, so later launches skip the checks.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsafen.sdk.cutandroll.CRDataManager;
import com.evsafen.sdk.cutandroll.CRHelper;
import com.evsafen.sdk.cutandroll.UeLogHelper;

import java.io.File;

/**
 * Description: 处理UE旧版本功能延续
 * 结合本地环境决定开启哪些功能
 */

public class UelogCompatHelper {

    private static final String needShopLogIdKey = "needShopLogId";
    private static final String needUploadShopLogKey = "needUploadShopLog";
    private static final String needUploadJsLogKey = "needUploadJsLog";
    private static SharedPreferences prefs;

    private static boolean needShopLogId;
    private static boolean needUploadShopLog;
    private static boolean needUploadJsLog;

    /**
     * This is set from the helper's item id only when needShopLogId is true during init. Otherwise
     * it stays 0.
     */
    private static int ueLogCount;
    /**
     * configChanged becomes true at the end of every init call, so it marks that init has run.
     * initialized is set only when the uploader was started.
     */
    private static boolean configChanged;
    private static boolean initialized;

    /**
     * 初始化离线日志兼容功能
     * @param jsLog  是否同时启用js ue离线
     */
    public static void init(boolean jsLog) {
        // 获取context用于初始化
        Context applicationContext = UELogHelper.registry.context;
        // 初始化配置文件
        prefs = applicationContext.getSharedPreferences("uelogCompat", Context.MODE_PRIVATE);
        needShopLogId = prefs.getBoolean(needShopLogIdKey, true);
        needUploadShopLog = prefs.getBoolean(needUploadShopLogKey, true);
        needUploadJsLog = prefs.getBoolean(needUploadJsLogKey, true);

        boolean reSaveNeedShopLogId = false;
        // A flag turned off here is saved below and read back as false on later launches, so this
        // check does not run again.
        if (needUploadShopLog) {
            // 检查是否存在旧 evsafen.db
            File db = applicationContext.getDatabasePath("evsafen.db");
            if (!db.exists()) {
                reSaveNeedShopLogId = true;
                needShopLogId = false;
                needUploadShopLog = false;
            }
        }
        // js Log
        if (needUploadJsLog) {
            File externalFilesDir = applicationContext.getExternalFilesDir(null);
            File path = new File(externalFilesDir, "uelogs");
            // A missing path, a regular file, or a directory with zero entries all count as no JS
            // log data.
            if (!path.exists() || path.isFile() || path.list().length == 0) {
                reSaveNeedShopLogId = true;
                needUploadJsLog = false;
            } else if (jsLog) {
                // 启用 js UE 离线功能
                UELogHelperJSImpl.create(applicationContext).start();
            }
        }


        // 初始化Cutandroll
        if (needUploadShopLog || needShopLogId) {
            // 同时开启上传离线数据功能
            CRDataManager.init(applicationContext);
            CRLogUploader cru = new CRLogUploader(applicationContext);
            cru.start();
            initialized = true;
            if (needUploadShopLog) {
                // 旧版本 ue 离线存储的文件夹，检查是否存在旧数据
                File path = UeLogHelper.getInstance().getDir();
                // A directory with at most one entry counts as having no old shop log data.
                if (!path.exists() || path.isFile() || path.list().length <= 1) {
                    reSaveNeedShopLogId = true;
                    needUploadShopLog = false;
                }
            }
            if (needShopLogId)
                ueLogCount = UeLogHelper.getInstance().getItemId();
        }
        // Preferences are written only when init turned a flag off. resetShopLogId saves on its
        // own.
        if (reSaveNeedShopLogId) {
            savePrefs();
        }
        configChanged = true;
    }

    public static int getUeLogCount() {
        return ueLogCount;
    }

    public static void resetShopLogId() {
        if (configChanged) {
            needShopLogId = false;
            savePrefs();
        }
    }

    /**
     * 设置底层 cutandroll
     */
    public static void setBaseLogCr(String type, int size) {
        if (configChanged && initialized) {
            // An empty type keeps the current type. Matching is case-insensitive, so "strip"
            // selects STRIP, and any other value throws.
            if (!type.isEmpty()) {
                //如果type不为空 , 将注入新type
                UeLogHelper ueLogHelper = UeLogHelper.getInstance();
                if (type.equalsIgnoreCase("STRIP")) {
                    ueLogHelper.setType(CRHelper.CRType.STRIP);
                } else if (type.equalsIgnoreCase("SIZE")) {
                    ueLogHelper.setType(CRHelper.CRType.SIZE);
                } else {
                    throw new IllegalArgumentException("BASE_LOG_CR_TYPE只支持'STRIP','SIZE'，当前传递为:'" + type + "'");
                }
            }
            // A size of zero or less leaves the file size unchanged.
            if (size > 0) {
                UeLogHelper.getInstance().setFileSize(size);
            }
        }
    }


    /**
     * apply saves the three flags asynchronously. All three are written each time, so the saved
     * set always matches the current fields.
     */
    private static void savePrefs() {
        prefs.edit()
                .putBoolean(needShopLogIdKey, needShopLogId)
                .putBoolean(needUploadJsLogKey, needUploadJsLog)
                .putBoolean(needUploadShopLogKey, needUploadShopLog)
                .apply();
    }

}
