/*
 * Bridges file operations to JavaScript. Each method turns a file name and a directory type into a
 * File under the directory that FileDirUtils.getDirPath returns, confirms it with
 * isInsideDirectory, then settles the caller's Promise. Downloads work differently: the Promise
 * resolves once the job is handed to FileDownloader, and progress and completion reach JavaScript
 * later as downloadProgressEvent and downloadFinishEvent events. The hash, delete, length and read
 * calls share getAvailableFile, which rejects the Promise itself and returns null.
 */
package com.obdetro.react.modules.file;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.obdetro.react.common.exception.ErrorType;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.network.FileDownloader;
import com.evsafen.sdk.utils.FileDirUtils;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.Md5Util;
import com.evsafen.sdk.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

/**
 * Holds no state beyond TAG; every method reads the application context from the base class on
 * each call.
 */
public class FileModule extends ReactContextBaseJavaModule {
    private static final String TAG = "FileModule";

    public FileModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this string, so renaming it breaks every caller on
        // that side.
        return "RNXFileModule";
    }

    /**
     * Validates the name, splits it into a sub-directory and a leaf name, and starts the download;
     * the outcome is tied back to the request only by the original fileName carried in each event.
     */
    @ReactMethod
    public void startDownload(String url, final String fileName, String fileDirType, boolean overwrite, final Promise promise) {
        if (TextUtils.isEmpty(url)) {
            promise.reject("url cannot be null!!");
            Logger.error(TAG, "url cannot be null!!");
            return;
        }

        if (TextUtils.isEmpty(fileName)) {
            promise.reject("fileName cannot be null!!!");
            Logger.error(TAG, "url cannot be null!!");
            return;
        }

        String relativeDirectory = "";
        String childName = fileName;
        // A name like "img/a.png" gives relativeDirectory "img" and childName "a.png"; a name
        // without a slash keeps the whole name as childName.
        if (fileName.contains("/")) {
            relativeDirectory = fileName.substring(0, fileName.lastIndexOf("/"));
            childName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        String baseDirPath = FileDirUtils.getDirPath(getReactApplicationContext(), fileDirType);
        // Plain concatenation adds no separator between the base path and relativeDirectory, so
        // the joined path depends on how baseDirPath ends.
        String directory = baseDirPath + relativeDirectory;
        Logger.info(TAG, "directory: " + directory);
        Logger.info(TAG, "childName: " + childName);

        File targetFile = new File(directory + "/" + childName);
        // Canonical paths resolve ".." segments, so a name that climbs out of the base directory
        // is rejected before any download starts.
        if (!isInsideDirectory(new File(baseDirPath, ""), targetFile)) {
            promise.reject("fileName is invalid!");
            Logger.error(TAG, "fileName is invalid!");
            return;
        }

        FileDownloader.getInstance().download(url, targetFile,
                new FileDownloader.DownloadListener() {
                    @Override
                    public void onSuccess(File file) {
                        // Status 1 marks success; onError reuses this event name with the
                        // downloader's error code as status, so JavaScript must read status to
                        // tell the outcomes apart.
                        ReactEventSender.sendEventOrInit(getReactApplicationContext(),
                                ReactHostManager.getInstance().getProjectId(getReactApplicationContext()),
                                "downloadFinishEvent",
                                getDownloadResultMap(fileName, 1, "download success"),
                                false);
                        Logger.info(TAG, "download success and move file success: " + file.getAbsolutePath());
                    }

                    @Override
                    public void onProgress(long downloadedBytes, long totalBytes) {
                        // Each onProgress callback sends one event; this method does no throttling
                        // of its own.
                        WritableMap writableMap = Arguments.createMap();
                        writableMap.putString("fileName", fileName);
                        writableMap.putInt("downloadedBytes", (int) downloadedBytes);
                        writableMap.putInt("totalBytes", (int) totalBytes);
                        ReactEventSender.sendEventOrInit(getReactApplicationContext(),
                                ReactHostManager.getInstance().getProjectId(getReactApplicationContext()),
                                "downloadProgressEvent",
                                writableMap, false);
                        Logger.info(TAG, "send progress to js: downloadedBytes: " + downloadedBytes
                                + "totalBytes: " + totalBytes);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg, @Nullable Exception e) {
                        ReactEventSender.sendEventOrInit(getReactApplicationContext(),
                                ReactHostManager.getInstance().getProjectId(getReactApplicationContext()),
                                "downloadFinishEvent",
                                getDownloadResultMap(fileName, errorCode, errorMsg),
                                false);
                        Logger.info(TAG, "download failed: " + errorMsg);
                    }
                }, overwrite);
        // Resolves as soon as download() returns; whether the transfer succeeded is reported only
        // through downloadFinishEvent.
        promise.resolve("start download success!!");
        Logger.info(TAG, "start download success");
    }

    /**
     * Resolves {fileName, md5}; a null digest from Md5Util counts as failure and rejects.
     */
    @ReactMethod
    public void getFileMd5(String fileName, String fileDirType, Promise promise) {
        File file = getAvailableFile(fileName, fileDirType, promise);
        if (null != file) {
            String md5 = Md5Util.md5File(file);
            if (null == md5) {
                promise.reject("Get file's md5 failed!");
                Logger.info(TAG, "Get file's md5 failed!");
            } else {
                promise.resolve(getWritableMap(fileName, "md5", md5));
                Logger.info(TAG, "getMd5 success: " + md5);
            }
        }
    }

    @ReactMethod
    public void deleteFile(String fileName, String fileDirType, final Promise promise) {
        File file = getAvailableFile(fileName, fileDirType, promise);
        if (null != file) {
            // Removal goes through deleteByRename and rejects when it returns false, unlike
            // deleteFileWithAbsolutePath, which resolves with the result of File.delete.
            boolean success = FileDirUtils.deleteByRename(file);
            if (success) {
                promise.resolve("succ");
                Logger.info(TAG, "delete file success");
            } else {
                promise.reject("delete failed!");
                Logger.info(TAG, "delete file failure");
            }
        }
    }

    @ReactMethod
    public void getLocalFileLength(String fileName, String fileDirType, Promise promise) {
        File file = getAvailableFile(fileName, fileDirType, promise);
        if (null != file) {
            long length = file.length();
            // The length goes to JavaScript as a decimal string inside the map, e.g. "1048576",
            // whereas getFileLengthWithAbsolutePath sends a number.
            promise.resolve(getWritableMap(fileName, "fileLength", String.valueOf(length)));
            Logger.info(TAG, "getLocalFileLength success: " + length);
        }
    }

    @ReactMethod
    public void readFile(String fileName, String fileDirType, Promise promise) {
        File file = getAvailableFile(fileName, fileDirType, promise);
        if (null != file) {
            String data = FileDirUtils.readFileText(file);
            promise.resolve(getWritableMap(fileName, "data", data));
        }
    }

    /**
     * No existence check is made before writing, and both rejections use the same "error" message,
     * so JavaScript cannot tell a bad path from a failed write.
     */
    @ReactMethod
    public void writeFile(String fileName, String data, String fileDirType, boolean append, Promise promise) {
        String dirPath = FileDirUtils.getDirPath(getReactApplicationContext(), fileDirType);
        File file = new File(dirPath, fileName);
        if (!isInsideDirectory(new File(dirPath, ""), file)) {
            promise.reject("error");
            return;
        }
        boolean ifSuccess = FileDirUtils.writeFileText(file, data, append);
        if (ifSuccess) {
            promise.resolve("succ");
        } else {
            promise.reject("error");
        }
    }


    /**
     * A missing file is not an error: the Promise resolves with exists false, and only an empty
     * name or a path outside the directory rejects.
     */
    @ReactMethod
    public void checkFileExists(String targetFileName, String fileDirType, final Promise promise) {
        if (TextUtils.isEmpty(targetFileName)) {
            promise.reject("FileName can not be null!");
            Logger.info(TAG, "FileName can not be null!");
        } else {
            String dirPath = FileDirUtils.getDirPath(getReactApplicationContext(), fileDirType);
            File file = new File(dirPath, targetFileName);
            if (!isInsideDirectory(new File(dirPath, ""), file)) {
                promise.reject("FileName is invalid!");
                Logger.info(TAG, "FileName is invalid!");
                return;
            }
            boolean result = file.exists();
            if (!result) {
                Logger.info(TAG, "The file is not exists");
            }
            WritableMap map = Arguments.createMap();
            map.putString("fileName", targetFileName);
            map.putBoolean("exists", result);
            promise.resolve(map);
            Logger.info(TAG, "The file exists result is " + result);
        }
    }

    @ReactMethod
    public void checkFileList(String dirName, String fileDirType, Promise promise) {
        String baseDirPath = FileDirUtils.getDirPath(getReactApplicationContext(), fileDirType);
        // dirName is joined to the base path by plain concatenation, as in startDownload, rather
        // than through the two-argument File constructor.
        File dir = new File(baseDirPath + dirName);
        if (!isInsideDirectory(new File(baseDirPath, ""), dir)) {
            promise.reject("dirName is invalid!");
        } else if (!dir.exists()) {
            promise.reject("file not exists!");
        } else {
            // File.list returns null when the path is not a readable directory; null and an empty
            // result both become an empty array, so a plain file resolves to an empty list instead
            // of rejecting.
            String[] array = dir.list();
            if (array == null || array.length == 0) {
                array = new String[0];
            }
            WritableNativeArray fileList = Arguments.fromJavaArgs(array);
            WritableMap map = Arguments.createMap();
            map.putArray("fileList", fileList);
            promise.resolve(map);
            Logger.info(TAG, "checkFileList success");
        }
    }

    /***
     * 获取可用的内存空间（包括内存和外部空间）
     *
     * @param type data：内存   其他：外部空间
     */
    @ReactMethod
    public void getAvailableMemorySize(String type, Promise promise) {
        try {
            // Any type other than "data", including null, selects external storage; the count is
            // multiplied by 1D because the bridge passes numbers as doubles.
            long b = "data".equals(type) ? StorageUtils.getDataAvailableBytes() : StorageUtils.getExternalAvailableBytes();
            promise.resolve(b * 1D);
        } catch (Exception e) {
            // A thrown exception rejects with the exception itself, not a message string.
            promise.reject(e);
        }
    }

    /**
     * 获取总内存空间（包括内存和外部空间）
     */
    @ReactMethod
    public void getTotalMemorySize(String type, Promise promise) {
        try {
            long b = "data".equals(type) ? StorageUtils.getDataTotalBytes() : StorageUtils.getExternalTotalBytes();
            promise.resolve(b * 1D);
        } catch (Exception e) {
            promise.reject(e);
        }
    }


    /**
     * 通过绝对路径获取文件大小
     */
    @ReactMethod
    public void getFileLengthWithAbsolutePath(String path, Promise promise) {
        File file = new File(path);
        // A missing file rejects with the PARAM_INVALID code; otherwise the length resolves as a
        // double.
        if (!file.exists()) {
            promise.reject(ErrorType.PARAM_INVALID.getCode(), "文件不存在");
        } else {
            promise.resolve(file.length() * 1D);
        }
    }

    /**
     * 获取文件绝对路径
     */
    @ReactMethod
    public void getFileAbsolutePath(String fileName, String fileDirType, Promise promise) {
        String dirPath = FileDirUtils.getDirPath(getReactApplicationContext(), fileDirType);
        File file = new File(dirPath, fileName);
        // The containment check comes before the existence check, so a path outside the directory
        // rejects as invalid even if the file exists.
        if (!isInsideDirectory(new File(dirPath, ""), file)) {
            promise.reject("fileName is invalid!");
        } else if (!file.exists()) {
            promise.reject("file not exists!");
        } else {
            promise.resolve(file.getAbsolutePath());
        }
    }


    /**
     * 删除文件
     */
    @ReactMethod
    public void deleteFileWithAbsolutePath(String path, Promise promise) {
        File file = new File(path);
        // The path is accepted when it lies under either the data or the cache directory and
        // rejected only when both checks fail.
        if (!isInsideDirectory(new File(FileDirUtils.getDirPath(getReactApplicationContext(), FileDirUtils.DATA_DIR_TYPE)), file)
                && !isInsideDirectory(new File(FileDirUtils.getDirPath(getReactApplicationContext(), FileDirUtils.CACHE_DIR_TYPE)), file)) {
            promise.reject(ErrorType.PARAM_INVALID.getCode(), "path is invalid!");
        } else if (!file.exists()) {
            promise.reject(ErrorType.PARAM_INVALID.getCode(), "文件不存在");
        } else {
            // Resolves with File.delete's boolean, so a failed delete still resolves, with false.
            promise.resolve(file.delete());
        }
    }

    /**
     * Returns the file only when the name is non-empty, lies inside the directory and exists;
     * otherwise it rejects the Promise and returns null, so callers must not settle the Promise
     * again.
     */
    private File getAvailableFile(String fileName, String fileDirType, Promise promise) {
        File file = null;
        if (TextUtils.isEmpty(fileName)) {
            promise.reject("FileName can not be null!");
            Logger.info(TAG, "FileName can not be null!");
        } else {
            String dirPath = FileDirUtils.getDirPath(getReactApplicationContext(), fileDirType);
            file = new File(dirPath, fileName);
            if (!isInsideDirectory(new File(dirPath, ""), file)) {
                promise.reject("FileName is invalid!");
                Logger.info(TAG, "FileName is invalid!");
                file = null;
            } else if (!file.exists()) {
                promise.reject("The file is not exists");
                Logger.info(TAG, "The file is not exists");
                file = null;
            }
        }
        return file;
    }

	/**
	 * Builds {fileName, resultKey: resultValue}, with both values stored as strings.
	 */
	private WritableMap getWritableMap(String fileName, String resultKey, String resultValue) {
    	WritableMap map = Arguments.createMap();
		map.putString("fileName", fileName);
		map.putString(resultKey, resultValue);
    	return map;
	}

    /**
     * Both paths are canonicalised so ".." and symbolic links are resolved before comparing. A
     * separator is appended before startsWith so that a sibling such as /d/app2 does not match a
     * base of /d/app, while the base itself counts as inside. An IOException during
     * canonicalisation counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Payload of downloadFinishEvent: status is 1 on success or the downloader's error code on
     * failure, with message as the matching text.
     */
    private WritableMap getDownloadResultMap(String fileName, int status, String msg) {
        WritableMap map = Arguments.createMap();
        map.putString("fileName", fileName);
        map.putInt("status", status);
        map.putString("message", msg);
        return map;
    }

}
