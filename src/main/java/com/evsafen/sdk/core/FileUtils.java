/*
 * Reads, writes, copies and deletes files, with optional encryption through EncryptionHelper using
 * the context held in UELogHelper.registry. readDecrypted and writeEncrypted wrap readFile and an
 * Okio sink with the default decrypt and encrypt calls, and streams are closed through
 * closeQuietly. I/O errors are logged or printed and swallowed, so callers get "" or an untouched
 * file instead of an exception.
 */
package com.evsafen.sdk.core;

import android.text.TextUtils;

import com.evsafen.sdk.crypto.EncryptionHelper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.Logger;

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

/**
 * 文件实用程序库
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * 读取文本文件并解密
     */
    public static String readDecrypted(File file) {
        String text = readFile(file);
        // An empty or unreadable file returns "" before any decryption is attempted.
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return EncryptionHelper.getInstance(UELogHelper.registry.context).decryptDefault(text);
    }

    /**
     * Reads the whole file as one UTF-8 string; a null file, an empty file or any I/O failure
     * yields "".
     */
    public static String readFile(File file) {
        String text = "";
        if (file == null) {
            return text;
        }

        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            text = source.readUtf8();
            if (!TextUtils.isEmpty(text)) {
                return text;
            } else {
                return "";
            }
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "file not found", e);
        } catch (IOException e) {
            Logger.error(TAG, "exception", e);
        } finally {
            closeQuietly(source);
        }
        return text;
    }

    /**
     * 加密写文本文件
     */
    public static void writeEncrypted(File file, String text) {
        if (file == null || TextUtils.isEmpty(text)) {
            return;
        }

        text = EncryptionHelper.getInstance(UELogHelper.registry.context).encryptDefault(text);
        // If encryption gives an empty result, nothing is written and the existing file is left as
        // it was.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        BufferedSink sink = null;
        try {
            // Okio.sink opens the file without append, so the encrypted text replaces any earlier
            // contents.
            sink = Okio.buffer(Okio.sink(file));
            sink.writeUtf8(text);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "file not found", e);
        } catch (IOException e) {
            Logger.error(TAG, "exception", e);
        } finally {
            closeQuietly(sink);
        }
    }

    public static String readFileByPath(String filePath) {
        return readFile(new File(filePath));
    }

    /**
     * 关闭多个流，可以传入多个流
     *
     * @param closeables 各种流
     */
    public static void closeQuietly(Closeable... closeables) {
        // Null entries are skipped and close failures are ignored, so one failing stream does not
        // stop the rest from being closed.
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (null != closeable) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 删除文件
     * <p>
     * 该方法会先尝试删除文件, 如果删除失败, 该方法会尝试清空文件. <br>
     * 如果不存在该文件, 则什么也不做.
     */
    public static void deleteFile(final File file) {
        // file must be non-null; if deletion fails, the file is emptied instead, which leaves a
        // zero-length file.
        if (file.exists()) {
            if (!file.delete()) {
                truncateFile(file);
            }
        }
    }

    /**
     * 清空文件
     */
    public static void truncateFile(File file) {
        try {
            // Opening a FileWriter without append truncates the file to zero bytes, and closing it
            // at once leaves the file empty.
            FileWriter fw = new FileWriter(file);
            closeQuietly(fw);
        } catch (IOException ignore) {
            //java.io.FileNotFoundException, java.io.IOException
            Logger.error(TAG, ignore.getMessage(), ignore);
        } finally {
            closeQuietly((Closeable) null);
        }
    }

    /**
     * 删除目录
     * <p>
     * 删除目录下所有文件(包括所有子目录) <br>
     * 删除空目录
     */
    public static void deleteDirectory(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            // Subdirectories are emptied recursively first, because File.delete only removes a
            // directory that has no entries.
            for (File item : dir.listFiles()) {
                if (item.isFile()) {
                    item.delete();
                } else if (item.isDirectory()) {
                    deleteDirectory(item);
                }
            }
            dir.delete();
        }
    }

    //复制文件
    public static void copyFile(File sourceFile, File targetFile) {
        // The target is created or overwritten, and any exception is printed and swallowed.
        try {
            FileInputStream input = new FileInputStream(sourceFile);
            FileOutputStream output = new FileOutputStream(targetFile);
            // This is a 2 MiB buffer (1024 * 1024 * 2 = 2,097,152 bytes), and each pass writes
            // only bytesRead bytes. A 5,000,000-byte file therefore copies in passes of 2,097,152,
            // 2,097,152 and 805,696 bytes.
            byte[] buf = new byte[1024 * 1024 * 2];
            int bytesRead;
            while ((bytesRead = input.read(buf)) != -1) {
                output.write(buf, 0, bytesRead);
            }
            input.close();
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除目录下所有文件(对子目录无效)
     */
    public static void clearDirectory(File dir) {
        // Only regular files directly inside dir are removed; subdirectories and everything in
        // them stay.
        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File item : dir.listFiles()) {
                if (item.isFile()) {
                    item.delete();
                }
            }
        }
    }

}
