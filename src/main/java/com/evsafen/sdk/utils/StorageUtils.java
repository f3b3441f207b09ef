/*
 * Reports free and total bytes of the internal data partition and of external storage through
 * StatFs, each with a formatted variant built by formatSize. External figures are -1 when external
 * storage is not mounted, and the formatted variants turn that into an empty string.
 */
package com.evsafen.sdk.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getDataAvailableFormatted() {
        return formatSize(getDataAvailableBytes());
    }

    public static long getDataAvailableBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

        // Block size and count are held in longs, so their product is computed in 64 bits.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static String getDataTotalFormatted() {
        return formatSize(getDataTotalBytes());
    }

    public static long getDataTotalBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    public static String getExternalAvailableFormatted() {
        long size = getExternalAvailableBytes();
        // A negative size marks unmounted storage and becomes an empty string instead of a
        // formatted number.
        if (size < 0) {
            return "";
        } else {
            return formatSize(size);
        }
    }

    public static long getExternalAvailableBytes() {
        long size = -1;
        if (isExternalStorageMounted()) {
            File exDir = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(exDir.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            size = availableBlocks * blockSize;
        }
        return size;
    }

    public static String getExternalTotalFormatted() {
        long size = getExternalTotalBytes();
        if (size < 0) {
            return "";
        } else {
            return formatSize(size);
        }
    }

    public static long getExternalTotalBytes() {
        long size = -1;
        if (isExternalStorageMounted()) {
            File exDir = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(exDir.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            size = totalBlocks * blockSize;
        }
        return size;
    }

    public static String formatSize(long size) {
        String suffix = null;

        // Divides by 1024 at most twice with truncation, e.g. 1,500,000,000 bytes gives 1464843
        // KB, then 1430 MB; values under 1024 keep no suffix.
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserts a comma every three digits from the right, so 1430 becomes "1,430" and the
        // result is "1,430MB".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) {
            resultBuffer.append(suffix);
        }

        return resultBuffer.toString();
    }
}
