/*
 * Exposes java.io.File operations to React Native JavaScript as promise-returning methods under
 * the name RNXNewFileManager. Each method builds a File from the given path and resolves with the
 * result. Sizes, free space and timestamps are widened to double, because the bridge carries
 * numbers as doubles. Text is read and written as UTF-8 through Okio, and copyToTargetFilePath
 * copies a content URI into a file on its own thread. getConstants gives JavaScript cache and
 * files directories, each suffixed with the project id, and queues their creation on the main
 * thread.
 */
package com.obdetro.react.modules.file;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.common.util.UriUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.common.MapBuilder;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.utils.FileDirUtils;
import com.evsafen.sdk.utils.MainThreadHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import com.obdetro.react.init.ReactHostManager;

/**
 * NewFile 相关的一系类方法
 */
public class NewFileModule extends ReactContextBaseJavaModule {

    public NewFileModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXNewFileManager";
    }

    /**
     * This overload takes parameters, so it is a separate JavaScript-callable method from the
     * module-name getter above.
     */
    @ReactMethod
    public void getName(String path, Promise promise) {
        promise.resolve(new File(path).getName());
    }

    @ReactMethod
    public void getParent(String path, Promise promise) {
        // A path with no separator, such as "a.txt", has no parent and resolves to an empty
        // string.
        String parent = new File(path).getParent();
        promise.resolve(parent == null ? "" : parent);
    }

    @ReactMethod
    public void isDirectory(String path, Promise promise) {
        promise.resolve(new File(path).isDirectory());
    }

    @ReactMethod
    public void isFile(String path, Promise promise) {
        promise.resolve(new File(path).isFile());
    }

    @ReactMethod
    public void length(String path, Promise promise) {
        // A missing file resolves to 0 rather than rejecting.
        promise.resolve((double) new File(path).length());
    }

    @ReactMethod
    public void delete(String path, Promise promise) {
        // Failure resolves false rather than rejecting; File.delete does not remove a non-empty
        // directory.
        promise.resolve(new File(path).delete());
    }

    @ReactMethod
    public void list(String path, Promise promise) {
        // File.list returns null when the path is not a directory or cannot be read; that case
        // resolves to an empty array.
        String[] filesName = new File(path).list();
        WritableArray arr = Arguments.createArray();
        if (filesName != null) {
            for (String name : filesName) {
                arr.pushString(name);
            }
        }
        promise.resolve(arr);
    }

    @ReactMethod
    public void mkdirs(String path, Promise promise) {
        // Resolves false when the directory already exists as well as on failure.
        promise.resolve(new File(path).mkdirs());
    }

    @ReactMethod
    public void renameTo(String originalFile, String targetFile, Promise promise) {
        promise.resolve(new File(originalFile).renameTo(new File(targetFile)));
    }

    @ReactMethod
    public void readUtf8(String path, Promise promise) {
        BufferedSource source = null;
        try {
            // The whole file is read into memory as one string.
            source = Okio.buffer(Okio.source(new File(path)));
            promise.resolve(source.readUtf8());
        } catch (FileNotFoundException e) {
            // 找不到文件
            e.printStackTrace();
            promise.reject(e);
        } catch (IOException e) {
            // 文件读取错误，或关闭错误
            e.printStackTrace();
            promise.reject(e);
        } finally {
            FileDirUtils.closeQuietly(source);
        }
    }

    @ReactMethod
    public void writeUtf8(String path, String content, boolean append, Promise promise) {
        BufferedSink sink = null;
        try {
            // Without append the file is created or truncated; with append, new text is added
            // after the existing content.
            if (!append) {
                sink = Okio.buffer(Okio.sink(new File(path)));
            } else {
                sink = Okio.buffer(Okio.appendingSink(new File(path)));
            }
            sink.writeUtf8(content);
            promise.resolve(null);
        } catch (FileNotFoundException e) {
            // 找不到文件
            e.printStackTrace();
            promise.reject(e);
        } catch (IOException e) {
            // 文件读写错误，或关闭错误
            e.printStackTrace();
            promise.reject(e);
        } finally {
            FileDirUtils.closeQuietly(sink);
        }
    }

    @ReactMethod
    public void lastModified(String path, Promise promise) {
        // A missing file resolves to 0.
        promise.resolve((double) new File(path).lastModified());
    }

    @ReactMethod
    public void canRead(String path, Promise promise) {
        promise.resolve(new File(path).canRead());
    }

    @ReactMethod
    public void canWrite(String path, Promise promise) {
        promise.resolve(new File(path).canWrite());
    }

    @ReactMethod
    public void canExecute(String path, Promise promise) {
        promise.resolve(new File(path).canExecute());
    }

    @ReactMethod
    public void getTotalSpace(String path, Promise promise) {
        promise.resolve((double) new File(path).getTotalSpace());
    }

    @ReactMethod
    public void getFreeSpace(String path, Promise promise) {
        promise.resolve((double) new File(path).getFreeSpace());
    }

    @ReactMethod
    public void exist(String path, Promise promise) {
        promise.resolve(new File(path).exists());
    }

    @ReactMethod
    public void createNewFile(String path, Promise promise) {
        File file = new File(path);
        try {
            // Resolves false if the file already exists. An IOException, for example from a
            // missing parent directory, rejects.
            promise.resolve(file.createNewFile());
        } catch (IOException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void copyToTargetFilePath(final String targetFilePath, final String uriString, final Promise promise) {
        // Arguments are checked on the calling thread before any thread is started.
        if(TextUtils.isEmpty(targetFilePath) || TextUtils.isEmpty(uriString)) {
            promise.reject("10001", "参数异常");
            return;
        }
        // Each call starts a new thread for the copy.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = UriUtil.parseUriOrNull(uriString);
                ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
                // Persistable URI grants exist only from API 19. If taking one fails, the failure
                // is only printed and the copy still tries to open the URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        contentResolver.takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
                File targetFile = new File(targetFilePath);
                InputStream is = null;
                FileOutputStream os = null;
                try {
                    if (!targetFile.exists() ) {
                        // 如果目标文件不存在，先创建文件
                        targetFile.createNewFile();
                    }
                    is = contentResolver.openInputStream(uri);
                    // FileOutputStream truncates the target, so existing content is replaced
                    // rather than appended to.
                    os = new FileOutputStream(targetFilePath);
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[1024];
                    int n;
                    while((n = is.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                    promise.resolve("succ");
                } catch (Exception e) {
                    // Rejects with the exception rendered as text by ThrowableStringifier.
                    promise.reject(ThrowableStringifier.stringify(e));
                } finally {
                    // Both streams are closed whether the copy succeeded or failed.
                    FileDirUtils.closeQuietly(is, os);
                }
            }
        }) .start();
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        ReactApplicationContext context = getReactApplicationContext();
        String projectId = ReactHostManager.getInstance().getProjectId(context);
        // These return null when external storage is unavailable; that path is then exposed as an
        // empty string.
        File externalCacheDir = context.getExternalCacheDir();
        File externalFilesDir = context.getExternalFilesDir(null);
        String externalCache =
                externalCacheDir == null ? "" : externalCacheDir.getAbsolutePath() + File.separator + projectId;
        String externalFiles =
                externalFilesDir == null ? "" : externalFilesDir.getAbsolutePath() + File.separator + projectId;
        // 创建文件夹
        mkdirs(
                context.getCacheDir().getAbsolutePath() + File.separator + projectId,
                context.getFilesDir().getAbsolutePath() + File.separator + projectId,
                externalCache,
                externalFiles);
        // The directories are only queued for creation on the main thread, so they may not exist
        // yet when JavaScript first reads these values.
        return MapBuilder.of("cacheDir", context.getCacheDir().getAbsolutePath() + File.separator + projectId,
                "filesDir", context.getFilesDir().getAbsolutePath() + File.separator + projectId,
                "externalCacheDir", externalCache,
                "externalFilesDir", externalFiles,
                "separator", File.separator);
    }

    /**
     * Returns at once when no paths are given. Otherwise the loop stops at the first empty path,
     * so paths after it are not created; for example, an empty external cache path skips the
     * external files path.
     */
    private void mkdirs(final String... paths) {
        if(paths.length == 0) {
            return;
        }
        // Creation is posted to the main thread rather than run on the caller's thread.
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for(String path : paths) {
                    if(TextUtils.isEmpty(path)) {
                        break;
                    }
                    new File(path).mkdirs();
                }
            }
        });
    }
}
