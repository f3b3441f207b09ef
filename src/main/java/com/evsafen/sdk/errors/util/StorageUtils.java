package com.evsafen.sdk.errors.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {

    /** Returns whether the SDCard is mounted. */
    public static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only mounts report false.
        return (status.equals(Environment.MEDIA_MOUNTED));
    }

    /** Returns the available internal storage space formatted as a String. */
    public static String getAvailableInternalStorage() {
        long size = getAvailableInternalBytes();

        return formatSize(size);
    }

    /** Returns the available internal storage space in bytes as a long. */
    public static long getAvailableInternalBytes() {
        File dir = Environment.getDataDirectory();
        StatFs stat = new StatFs(dir.getPath());
        long availableBlocks = stat.getAvailableBlocks();
        // Both factors are long, so the product does not overflow on large volumes.
        long size = availableBlocks * stat.getBlockSize();

        return size;
    }

    /** Returns the total internal storage space formatted as a String. */
    public static String getTotalInternalStorage() {
        long size = getTotalInternalBytes();

        return formatSize(size);
    }

    /** Returns the total internal storage space in bytes as a long. */
    public static long getTotalInternalBytes() {
        File dir = Environment.getDataDirectory();
        StatFs stat = new StatFs(dir.getPath());
        long totalBlocks = stat.getBlockCount();
        long size = totalBlocks * stat.getBlockSize();

        return size;
    }

    /** Returns the available external storage space formatted as a String. */
    public static String getAvailableExternalStorage() {
        long size = getAvailableExternalBytes();

        // -1 from the byte getter means not mounted and becomes "" instead of a size.
        if (size < 0) {
            return "";
        } else {
            return formatSize(size);
        }
    }

    /** Returns the available external storage space in bytes as a long. */
    public static long getAvailableExternalBytes() {
        long size = -1;
        if (isExternalStorageMounted()) {
            File dir = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(dir.getPath());
            long availableBlocks = stat.getAvailableBlocks();
            size = availableBlocks * stat.getBlockSize();
        }

        return size;
    }

    /** Returns the total external storage space formatted as a String. */
    public static String getTotalExternalStorage() {
        long size = getTotalExternalBytes();

        if (size < 0) {
            return "";
        } else {
            return formatSize(size);
        }
    }

    /** Returns the total external storage space in bytes as a long. */
    public static long getTotalExternalBytes() {
        long size = -1;
        if (isExternalStorageMounted()) {
            File dir = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(dir.getPath());
            long totalBlocks = stat.getBlockCount();
            size = totalBlocks * stat.getBlockSize();
        }

        return size;
    }

    /** Formats a content size to be in the form of bytes, KB or MB. */
    public static String formatSize(long size) {
        String suffix = null;

        // Units are truncated, not rounded: 1536 gives "1KB", 1048576 gives "1MB", and 1023 gives
        // "1,023" with no suffix.
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // 每三位插入一个千位分隔符
        for (int i = resultBuffer.length() - 3; i > 0; i -= 3) {
            resultBuffer.insert(i, ',');
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }
}
