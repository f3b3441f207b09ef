/*
 * Reads and writes small text files whose contents are encrypted by EncryptionHelper, using Okio
 * for the I/O and ApplicationUtil's application to obtain the helper. read decrypts what write
 * encrypted, so the two belong together on the same file. Both give up quietly, with an empty
 * string or no write, on a null file, a missing application or an I/O error. The remaining helpers
 * close streams while ignoring errors, and empty or delete files.
 */
package com.evsafen.sdk.utils;

import android.app.Application;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.evsafen.sdk.encryption.EncryptionHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Returns "" for a null file, no application, an empty file or an I/O failure; otherwise
     * returns the decrypted file text.
     */
    public static String read(File file) {
        String r = "";

        if (file == null) {
            return r;
        }

        Application context = ApplicationUtil.getApplication();
        if (context == null) {
            return "";
        }

        BufferedSource sourge = null;
        try {
            sourge = Okio.buffer(Okio.source(file));
            r = sourge.readUtf8();
            // Empty content skips decryption, so a freshly created file reads as "".
            if (TextUtils.isEmpty(r)) {
                r = "";
            } else {
                r = EncryptionHelper.getInstance(context).decrypt(r);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found", e);
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
        } finally {
            FileUtil.closeQuietly(sourge);
        }
        return r;
    }

    public static void write(File file, String data) {
        // Empty data is never written, so an existing file is not replaced by an empty payload.
        if (file == null || TextUtils.isEmpty(data)) {
            return;
        }

        Application context = ApplicationUtil.getApplication();
        if (context == null) {
            return;
        }

        String dateToWrite = EncryptionHelper.getInstance(context).encrypt(data);
        // An empty encryption result aborts the write, leaving the file as it was.
        if (TextUtils.isEmpty(dateToWrite)) {
            return;
        }

        BufferedSink sink = null;
        try {
            // Okio.sink truncates the file, so the new encrypted text replaces any previous
            // content.
            sink = Okio.buffer(Okio.sink(file));
            sink.writeUtf8(dateToWrite);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found", e);
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
        } finally {
            FileUtil.closeQuietly(sink);
        }
    }

    /**
     * Closes each non-null argument and ignores IOExceptions; a null array or null entries are
     * skipped.
     */
    public static void closeQuietly(Closeable... closables) {
        if (closables == null) {
            return;
        }

        for (Closeable closable : closables) {
            if (closable != null) {
                try {
                    closable.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * 尝试删文件，若删文件失败，则清空文件
     * 注意：其中有可能清空文件失败
     *
     * @param oldFile 需要被删除的文件
     */
    public static void deleteFileSafely(@NonNull File oldFile) {
        // If deletion fails, the file is emptied instead.
        if (!oldFile.delete()) {
            //删文件失败，清空文件
            makeFileEmpty(oldFile);
        }
    }

    /**
     * 清空文件内容
     *
     * @param file 需要被清空的文件
     */
    public static void makeFileEmpty(@NonNull File file) {
        FileWriter fileWriter = null;
        try {
            // Opening a FileWriter without append truncates the file to zero length; nothing needs
            // to be written.
            fileWriter = new FileWriter(file);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(fileWriter);
        }
    }

    public static boolean deleteFileRecursive(File dirFile) {
        return false;
    }
}
