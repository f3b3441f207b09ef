/*
 * Manages a downloadable native library that is newer than the one bundled with the app, whose
 * version number is INNER_SO_VID. checkUpdate reports the best valid version to the server through
 * SoUpdateChecker. If a higher version is offered, it downloads it and saves its vid and checksum,
 * encrypted, in the default SharedPreferences. On a later run loadSo reads that record and loads
 * the downloaded file only when its vid beats the bundled one and its MD5 still matches.
 * currentInfo holds the JSON of whichever version loadSo settled on.
 */
package com.evsafen.soupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.sdk.crypto.EncryptionHelper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.Md5Util;
import com.evsafen.sdk.utils.ObjectMapperHolder;
import com.evsafen.soupdate.model.LocalSoUpdateInfo;
import com.evsafen.soupdate.model.SoUpdateParam;
import com.evsafen.soupdate.model.SoUpdateResult;

import java.io.File;
import java.io.IOException;

public class SoUpdateManager {
    public static final String SO_FILE_NAME = "so_file.so";
    public static final String LOG_TAG = "so_update_info";
    private static final int INNER_SO_VID = 8010032;
    /**
     * Null until loadSo runs. After that it holds the JSON of the loaded record, or of the bundled
     * vid with an empty checksum.
     */
    private static String currentInfo = null;

    /**
     * compare installed so vid and INNER vid, then check for a newer so
     */
    public static void checkUpdate(final Context context) {
        Logger.info(LOG_TAG, "start check so update");
        LocalSoUpdateInfo localSoUpdateInfo = loadLocalInfo(context);
        Logger.info(LOG_TAG, "local info:" + JsonUtils.toJson(localSoUpdateInfo));
        Logger.debug(LOG_TAG, "INNER_SO_VID:" + INNER_SO_VID);
        // Reports the bundled vid unless a saved record exists, its file passes the MD5 check and
        // its vid is strictly higher. Example: saved vid 8010040 with a good file sends 8010040.
        // Saved vid 8010000, or any record whose file is corrupt, sends 8010032.
        boolean innerSoHigher = localSoUpdateInfo == null || !isLocalSoValid(context, localSoUpdateInfo) || INNER_SO_VID >= localSoUpdateInfo.vid;
        Logger.debug(LOG_TAG, "innerSoHigher:" + innerSoHigher);
        final SoUpdateParam param = new SoUpdateParam(innerSoHigher ? INNER_SO_VID : localSoUpdateInfo.vid);
        Logger.info(LOG_TAG, "start check param:" + JsonUtils.toJson(param));
        SoUpdateChecker updateChecker = new SoUpdateChecker();
        // onError only logs and retries nothing, so the next check happens only when checkUpdate
        // is called again.
        updateChecker.checkVersion(param, new SoUpdateChecker.SoUpdateCallback() {
            @Override
            public void onError(SoUpdateResult result) {
                Logger.info(LOG_TAG, "checkUpdate onFailure");
            }

            @Override
            public void onSuccess(SoUpdateResult.SoInfo soInfo) {
                Logger.info(LOG_TAG, "checkUpdate onSuccess " + JsonUtils.toJson(soInfo));
                downloadSo(context, soInfo, param);
            }
        });
    }

    /**
     * A missing file counts as invalid; otherwise the stored checksum must match the file's MD5.
     */
    private static boolean isLocalSoValid(Context context, LocalSoUpdateInfo localSoUpdateInfo) {
        File soFile = new File(context.getFilesDir(), SO_FILE_NAME);
        if (soFile.exists()) {
            return Md5Util.verifyMd5(localSoUpdateInfo.checksum, soFile);
        }
        return false;
    }

    /**
     * exec System.load if has new so file
     */
    public static boolean loadSo(Context context) {
        // Requires a non-empty checksum and a vid strictly above INNER_SO_VID, so a record equal
        // to the bundled version is never loaded. The MD5 is checked again because the file may
        // have changed since it was downloaded. Returns true only when System.load ran.
        Logger.info(LOG_TAG, "load so start");
        boolean isNewSoLoad = false;
        LocalSoUpdateInfo localSoUpdateInfo = loadLocalInfo(context);
        if (localSoUpdateInfo != null && INNER_SO_VID < localSoUpdateInfo.vid && !TextUtils.isEmpty(localSoUpdateInfo.checksum)) {
            File soFile = new File(context.getFilesDir(), SO_FILE_NAME);
            if (soFile.exists() && Md5Util.verifyMd5(localSoUpdateInfo.checksum, soFile)) {
                // System.load throws if the library cannot be loaded, so currentInfo and the log
                // entry are written only after a successful load.
                System.load(soFile.getAbsolutePath());
                isNewSoLoad = true;
                currentInfo = JsonUtils.toJson(localSoUpdateInfo);
                Logger.info(LOG_TAG, "loadSo new so: " + currentInfo);
                UELogHelper.getInstanceFor(context).saveKeyValue(LOG_TAG, "load so:" + currentInfo);
            }
        }
        if (!isNewSoLoad) {
            localSoUpdateInfo = new LocalSoUpdateInfo();
            localSoUpdateInfo.vid = INNER_SO_VID;
            localSoUpdateInfo.checksum = "";
            currentInfo = JsonUtils.toJson(localSoUpdateInfo);
        }
        return isNewSoLoad;
    }

    private static void downloadSo(final Context context, final SoUpdateResult.SoInfo soInfo, final SoUpdateParam param) {
        // Downloads only a strictly higher vid with a non-empty URL. The comparison is against the
        // vid that was sent, not the bundled one.
        if (soInfo != null && soInfo.vid > param.vid && !TextUtils.isEmpty(soInfo.updateUrl)) {
            Logger.info(LOG_TAG, "start download " + soInfo.updateUrl);
            SoDownloader downloader = new SoDownloader(ApplicationUtil.getApplication());
            downloader.download(soInfo.updateUrl, SO_FILE_NAME, new SoDownloader.DownloadCallback() {
                // The record is written only after the file is on disk, using the server's
                // checksum. The file is not verified until the next loadSo or checkUpdate, and the
                // new version takes effect only on a later loadSo.
                @Override
                public void onDownloadSuccess(File so) {
                    Logger.info(LOG_TAG, "onDownloadSuccess " + so.getPath());
                    LocalSoUpdateInfo localSoUpdateInfo = new LocalSoUpdateInfo();
                    localSoUpdateInfo.checksum = soInfo.checksum;
                    localSoUpdateInfo.vid = soInfo.vid;
                    saveLocalInfo(context, localSoUpdateInfo);
                }
            });
        }
    }


    /**
     * Serialises the record, encrypts it with EncryptionHelper and stores it under
     * LocalSoUpdateInfoKey; apply writes asynchronously. A null record or a serialisation error
     * leaves the old value in place.
     */
    private static void saveLocalInfo(Context context, LocalSoUpdateInfo localSoUpdateInfo) {
        try {
            if (localSoUpdateInfo != null) {
                ObjectMapper objectMapper = ObjectMapperHolder.getMapper();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                String value = objectMapper.writeValueAsString(localSoUpdateInfo);
                value = EncryptionHelper.getInstance(context).encryptDefault(value);
                editor.putString("LocalSoUpdateInfoKey", value);
                editor.apply();
                Logger.info(LOG_TAG, "updateLocalInfo " + JsonUtils.toJson(localSoUpdateInfo));
            }
        } catch (JsonProcessingException e) {
            Logger.error("","",e);
        }
    }

    /**
     * Returns null when nothing is stored or when decrypting or parsing throws an IOException;
     * callers treat null as having no downloaded version.
     */
    private static LocalSoUpdateInfo loadLocalInfo(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonString = sharedPreferences.getString("LocalSoUpdateInfoKey", "");
        LocalSoUpdateInfo localSoUpdateInfo = null;
        if (!TextUtils.isEmpty(jsonString)) {
            ObjectMapper mapper = ObjectMapperHolder.getMapper();
            try {
                jsonString = EncryptionHelper.getInstance(context).decryptDefault(jsonString);
                localSoUpdateInfo = mapper.readValue(jsonString, LocalSoUpdateInfo.class);
            } catch (IOException e) {
                Logger.error(SoUpdateManager.LOG_TAG, "IOException", e);
            }

        }
        return localSoUpdateInfo;
    }

    public static String getCurrentInfo() {
        return currentInfo;
    }
}
