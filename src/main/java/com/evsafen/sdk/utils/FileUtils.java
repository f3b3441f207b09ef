/*
 * File helpers built on Okio and java.io: reading and writing UTF-8 text, encrypted variants,
 * recursive and flat deletion, and byte copying. readDecryptedFile and writeEncryptedFile form a
 * pair: one writes the output of EncryptionHelper.encryptDefault, and the other reads the whole
 * file and applies decryptDefault. Both return early when ApplicationUtil has no application.
 * Failures are logged and turned into empty strings or silent returns rather than thrown, and
 * closeQuietly closes each stream.
 */
package com.evsafen.sdk.utils;

import android.app.Application;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evsafen.sdk.crypto.EncryptionHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileUtils {
    private static final String TAG = "FileUtils";

    public static String readDecryptedFile(File file) {
        // The file is read before the application check; an empty result (missing file, IO error
        // or empty content) returns "" without calling decryptDefault.
        String content = readFile(file);
        Application app = ApplicationUtil.getApplication();
        if (app == null) {
            return "";
        }
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        content = EncryptionHelper.getInstance(ApplicationUtil.getContext())
                .decryptDefault(content);
        return content;
    }

    public static String readFile(File file) {
        if (file == null) {
            return "";
        }
        String content = "";
        BufferedSource source = null;
        try {
            // The whole file is loaded into memory and decoded as UTF-8.
            source = Okio.buffer(Okio.source(file));
            content = source.readUtf8();
            if (TextUtils.isEmpty(content)) {
                return "";
            }
            return content;
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "file not found", e);
        } catch (IOException e) {
            Logger.error(TAG, "exception", e);
        } finally {
            // Runs on both the return and the exception paths, so the source is closed however the
            // method exits.
            closeQuietly(source);
        }
        return "";
    }

    public static void writeEncryptedFile(File file, String content) {
        // Empty content writes nothing, so an existing file keeps its old contents rather than
        // being truncated.
        if (file == null || TextUtils.isEmpty(content)) {
            return;
        }
        Application app = ApplicationUtil.getApplication();
        if (app == null) {
            return;
        }

        content = EncryptionHelper.getInstance(ApplicationUtil.getContext()).encryptDefault(content);
        // If encryption yields an empty string, nothing is written and the file is left untouched.
        if (TextUtils.isEmpty(content)) {
            return;
        }


        BufferedSink sink = null;
        try {
            // Okio.sink opens the file without append, so previous contents are replaced.
            sink = Okio.buffer(Okio.sink(file));
            sink.writeUtf8(content);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "file not found", e);
        } catch (IOException e) {
            Logger.error(TAG, "exception", e);
        } finally {
            closeQuietly(sink);
        }
    }

    public static String readFileByPath(String path) {
        return readFile(new File(path));
    }

    /**
     * Takes varargs so several streams can be closed in one call; null entries are skipped and
     * IOException from close is ignored.
     */
    public static void closeQuietly(Closeable... clos) {
        if (clos == null) {
            return;
        }
        for (Closeable clo : clos) {
            if (clo != null) {
                try {
                    clo.close();
                } catch (IOException e) {
                    //pass
                }
            }
        }
    }

    /**
     * 删除目录
     *
     * @param path 需要删除的文件夹路径
     */
    public static void deleteDirectory(File path) {
        if (null == path || !path.exists() || !path.isDirectory()) {
            return;
        }
        File[] fileList = path.listFiles();
        // Files are deleted first and subdirectories recursed into, so each directory is emptied
        // before its own delete runs; delete results are not checked.
        for (File f : fileList) {
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                deleteDirectory(f);
            }
        }
        path.delete();
    }

    public static void deleteFile(@NonNull File file) {
        if (file.exists()) {
            boolean success = file.delete();
            if (!success) {
                // When delete fails, the file is truncated to zero length instead, so its contents
                // are still discarded.
                clearFile(file);
            }
        }
    }

    public static void clearFile(@NonNull File file) {
        FileWriter fw = null;
        try {
            // Opening a FileWriter without append truncates the file; nothing is written before it
            // is closed.
            fw = new FileWriter(file);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(fw);
        }
    }

    /**
     * 复制文件
     */
    public static void copyFile(File oldFile, File newFile) {
        try {
            int byteread; // 读取的字节数
            FileInputStream inputStream = new FileInputStream(oldFile);
            FileOutputStream fileOutputStream = new FileOutputStream(newFile);
            // The buffer is 2 MiB (1024 × 2048 bytes) and is reused for each read until read
            // returns -1 at end of stream.
            byte[] buffer = new byte[1024 * 2048];
            while ((byteread = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, byteread);
            }
            inputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are not rethrown; they are printed and reported through Logger.reportError
            // with the exception message appended.
            Logger.reportError("FileUtils", "copyFiles exception!"+e.getMessage());
        }
    }



    public static void deleteFilesInDirectory(File dirFile){
        if (null == dirFile || !dirFile.exists() || !dirFile.isDirectory())
            return;

        File[] fileList = dirFile.listFiles();
        // Only plain files at the top level are removed; subdirectories and the directory itself
        // remain, unlike deleteDirectory.
        for (File f: fileList) {
            if (f.isFile())
                f.delete();
        }
    }
}
