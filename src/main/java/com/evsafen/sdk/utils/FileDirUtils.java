/*
 * File helpers: whole-file UTF-8 reads and writes through Okio, an encrypted read/write pair that
 * both use the Application's EncryptionHelper default methods, plus deletion, copying, moving,
 * sizing and directory lookup. Readers return an empty string instead of null on any failure, and
 * writers either return quietly or report false, with errors logged through Logger. Every Okio
 * stream opened here is closed in a finally block through closeQuietly or an explicit close.
 * deleteOldFiles and shouldDelete together prune a tree by path suffix and modification time.
 */
package com.evsafen.sdk.utils;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.evsafen.sdk.crypto.EncryptionHelper;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

/**
 * 文件工具类
 */
public class FileDirUtils {
    private static final String FILE_UTIL_TAG = "FileUtil";

    /**
     * Type keys accepted by getDirectory.
     */
    public static final String DATA_DIR_TYPE = "data";
    public static final String CACHE_DIR_TYPE = "cache";

    /**
     * 读取加密文件的所有内容并解密
     *
     * @param file File，可为空
     * @return 解密后的文件内容，不可为空
     */
    public static String readFileDecrypted(File file) {
        if (file == null) {
            return "";
        }

        // The Application is needed to obtain the EncryptionHelper; without it nothing is read.
        Application app = ApplicationUtil.getApplication();
        if (app == null) {
            return "";
        }

        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            String utf8 = source.readUtf8();
            // An empty file returns empty without calling the decrypter.
            if (TextUtils.isEmpty(utf8)) {
                return "";
            }

            // 解密
            return EncryptionHelper.getInstance(app).decryptDefault(utf8);
        } catch (FileNotFoundException ex1) {
            Logger.error(FILE_UTIL_TAG, "file not found", ex1);
        } catch (IOException ex2) {
            Logger.error(FILE_UTIL_TAG, "exception", ex2);
        } finally {
            // Runs on every exit path, including the returns inside the try.
            closeQuietly(source);
        }
        return "";
    }

    /**
     * 读文件中的字符，使用 utf8 进行解码
     *
     * @param file File，可为空
     * @return fileText，不可为空
     */
    public static String readFileText(File file) {
        if (file == null) {
            return "";
        }

        // Returns empty when no Application is available, matching the encrypted reader.
        Application app = ApplicationUtil.getApplication();
        if (app == null) {
            return "";
        }

        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            return source.readUtf8();
        } catch (FileNotFoundException ex1) {
            Logger.error(FILE_UTIL_TAG, "file not found", ex1);
        } catch (IOException ex2) {
            Logger.error(FILE_UTIL_TAG, "exception", ex2);
        } finally {
            closeQuietly(source);
        }
        return "";
    }

    /**
     * 将字符内容加密写到文件中
     *
     * @param file    File，可为空
     * @param content 将写入文件的字符，可为空
     */
    public static void writeFileEncrypted(File file, String content) {
        // Empty content writes nothing, so an existing file keeps its previous content.
        if (file == null || TextUtils.isEmpty(content)) {
            return;
        }

        Application app = ApplicationUtil.getApplication();
        if (app == null) {
            return;
        }

        String contentEncrypted = EncryptionHelper.getInstance(app).encryptDefault(content);
        // An empty encryption result aborts before the file is opened, again leaving old content
        // intact.
        if (TextUtils.isEmpty(contentEncrypted)) {
            return;
        }

        BufferedSink sink = null;
        try {
            // Okio.sink on a File truncates it, so the encrypted text replaces the whole file.
            sink = Okio.buffer(Okio.sink(file));
            sink.writeUtf8(contentEncrypted);
        } catch (FileNotFoundException ex1) {
            Logger.error(FILE_UTIL_TAG, "file not found", ex1);
        } catch (IOException ex2) {
            Logger.error(FILE_UTIL_TAG, "exception", ex2);
        } finally {
            // Closing the buffered sink flushes it; the data reaches the file here.
            closeQuietly(sink);
        }

    }

    /**
     * 将字符串用utf8编码写到文件中
     *
     * @param file File，可为空
     * @param text String，可为空
     * @param append 是否追加
     * @return 是否写入成功
     */
    public static boolean writeFileText(File file, String text, boolean append) {
        if (file == null || TextUtils.isEmpty(text)) {
            return false;
        }

        Application app = ApplicationUtil.getApplication();
        if (app == null) {
            return false;
        }

        BufferedSink sink = null;
        try {
            // append selects an appending sink; otherwise the file is truncated before writing.
            if (!append) {
                sink = Okio.buffer(Okio.sink(file));
            } else {
                sink = Okio.buffer(Okio.appendingSink(file));
            }
            sink.writeUtf8(text);
            return true;
        } catch (FileNotFoundException ex1) {
            Logger.error(FILE_UTIL_TAG, "file not found", ex1);
        } catch (IOException ex2) {
            Logger.error(FILE_UTIL_TAG, "exception", ex2);
        } finally {
            closeQuietly(sink);
        }
        return false;
    }

    /**
     * Skips a null array and null entries and swallows IOException from close; other exceptions
     * still propagate.
     */
    public static void closeQuietly(final Closeable... closeables) {
        if (closeables == null) {
            return;
        }

        for (Closeable cable : closeables) {
            if (cable != null) {
                try {
                    cable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void deleteFile(@android.support.annotation.NonNull File file) {
        // When delete fails the file is truncated to zero length so its content is gone anyway.
        if (!file.delete()) {
            truncateFile(file);
        }
    }

    public static boolean deleteByRename(@android.support.annotation.NonNull File file) {
        // The file is renamed to its path plus the current millis, e.g. "a.log" becomes
        // "a.log12345", then that path is deleted; if the rename failed the new path does not
        // exist and false is returned.
        File deleteFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
        file.renameTo(deleteFile);
        return deleteFile.delete();
    }

    public static void truncateFile(@android.support.annotation.NonNull File file) {
        FileWriter writer = null;
        try {
            // Opening a FileWriter without append truncates the file to zero length; nothing is
            // written.
            writer = new FileWriter(file);
        } catch (IOException e) {
            Logger.error(FILE_UTIL_TAG, e.getMessage(), e);
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * 删除指定目录，包括所有下级子目录和文件
     *
     * @param file Dir to be deleted
     */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (!file.isDirectory()) {
            file.delete();
            return;
        }

        final File[] childFiles = file.listFiles();
        if (childFiles == null || childFiles.length == 0) {
            file.delete();
            return;
        }

        for (File child : childFiles) {
            // Children are removed first because File.delete fails on a non-empty directory.
            deleteRecursively(child);
        }
        file.delete();
    }

    /**
     * Get file directory by type
     *
     * @param context context
     * @param type    dir type
     * @return file directory
     */
    public static String getDirectory(Context context, String type) {
        // Null, empty and unknown types all resolve to the default cache directory; only "data"
        // gives the internal files directory.
        if (TextUtils.isEmpty(type)) {
            return getDefaultCacheDir(context);
        }

        switch (type) {
            case DATA_DIR_TYPE:
                return context.getFilesDir().getAbsolutePath();
            case CACHE_DIR_TYPE:
                return getDefaultCacheDir(context);
            default:
                return getDefaultCacheDir(context);
        }
    }

    /**
     * The directory of the type, ending with a separator, for callers that join a relative path onto it
     */
    public static String getDirPath(Context context, String type) {
        return getDirectory(context, type) + File.separator;
    }

    private static String getDefaultCacheDir(Context context) {
        // External app cache is preferred; the internal cache is used when external storage is
        // unavailable and the call returns null.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        return cacheDir.getAbsolutePath();
    }

    public static Set<String> listFileNames(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            // Missing or non-directory input yields an immutable empty set; otherwise a HashSet,
            // so names come back unordered.
            return Collections.emptySet();
        }

        File[] files = dir.listFiles();
        Set<String> fileNames = new HashSet<>();
        for (File file : files) {
            fileNames.add(file.getName());
        }
        return fileNames;
    }

    /**
     * 复制单个文件
     *
     * @param src  File
     * @param dest File
     * @return 是否复制成功
     */
    public static boolean copyFile(File src, File dest) {
        // Either path being a directory rejects the copy; an existing dest file is overwritten.
        if (src.isDirectory() || dest.isDirectory()) {
            return false;
        }

        boolean isSuccess = false;
        BufferedSink sink = null;
        Source source = null;
        try {
            sink = Okio.buffer(Okio.sink(new BufferedOutputStream(new FileOutputStream(dest))));
            source = Okio.source(src);
            // Writes exactly src.length() bytes from the source, then flushes before reporting
            // success.
            sink.write(source, src.length());
            sink.flush();
            isSuccess = true;
        } catch (FileNotFoundException ex1) {
            Logger.error(FILE_UTIL_TAG, ex1.getMessage(), ex1);
        } catch (IOException ex2) {
            Logger.error(FILE_UTIL_TAG, ex2.getMessage(), ex2);
        } finally {
            // Source and sink are closed on every path; a sink close failure is logged rather than
            // ignored.
            closeQuietly(source);
            if (sink != null) {
                try {
                    sink.close();
                } catch (IOException e) {
                    Logger.error(FILE_UTIL_TAG, e.getMessage(), e);
                }
            }
        }

        return isSuccess;
    }

    /**
     * 移动单个文件
     *
     * @param src  File
     * @param dest File
     * @return 是否移动成功
     */
    public static boolean moveFile(File src, File dest) {
        long time = System.currentTimeMillis();

        // The source is deleted, or truncated by deleteFile, only after a successful copy; a
        // failed copy leaves it untouched.
        if (copyFile(src, dest)) {
            deleteFile(src);
            Logger.error(FILE_UTIL_TAG, "move time: " + (System.currentTimeMillis() - time));
            return true;
        }
        return false;
    }

    /**
     * 获取文件大小
     */
    public static long getFileSize(File file) throws Exception {
        // A missing file gives zero and a log line rather than an exception.
        long size = 0;
        if (file.exists()) {
            size = file.length();
        } else {
            Logger.error(FILE_UTIL_TAG, "获取文件大小不存在!");
        }
        return size;
    }

    /**
     * 获取文件夹大小
     *
     * @param file File实例
     * @return file size
     */
    public static long getDirectorySize(File file) throws Exception {
        // Sums file lengths recursively; directories contribute only through their contents, and a
        // plain file gives its own length.
        long size = 0;
        if (file.isDirectory()) {
            File flist[] = file.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getDirectorySize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } else {
            size = file.length();
        }
        return size;
    }

    public static void deleteOldFiles(File file, long lastModifyLimit, Collection<String> except, Collection<String> toDeletedPathSuffixes) {
        if (file == null || !file.exists()) {
            return;
        }

        // The filter runs before descending, so a directory matched by except keeps its whole
        // subtree.
        if (!shouldDelete(file, lastModifyLimit, except, toDeletedPathSuffixes)) {
            return;
        }

        if (!file.isDirectory()) {
            file.delete();
            return;
        }

        final File[] childFiles = file.listFiles();
        if (childFiles == null || childFiles.length == 0) {
            file.delete();
            return;
        }

        for (File child : childFiles) {
            deleteOldFiles(child, lastModifyLimit, except, toDeletedPathSuffixes);
        }
        // After recursion the directory is deleted only if every child went; File.delete fails on
        // a non-empty directory without throwing.
        file.delete();
    }

    private static boolean shouldDelete(File file, long lastModifyLimit, Collection<String> except, Collection<String> toDeletedPathSuffixes) {
        // Order matters: a path ending in any toDeletedPathSuffixes entry is deleted even if it
        // also ends in an except entry.
        if (toDeletedPathSuffixes != null) {
            for (String suffix : toDeletedPathSuffixes) {
                if (file.getAbsolutePath().endsWith(suffix)) {
                    return true;
                }
            }
        }

        if (except != null) {
            for (String suffix : except) {
                if (file.getAbsolutePath().endsWith(suffix)) {
                    return false;
                }
            }
        }

        // Directories always pass so their children get examined; a file passes only when last
        // modified before lastModifyLimit, e.g. a limit of 5000 deletes a file modified at 4999
        // but keeps one at 5000.
        return file.isDirectory() || file.lastModified() < lastModifyLimit;
    }
}
