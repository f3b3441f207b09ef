/*
 * Static helpers: a hex digest of a file's contents, a cached application Context and
 * AssetManager, a coarse classification of the active network, file delete and rename that log
 * instead of throwing on failure, and host-plus-path extraction from a URL. init must run before
 * getAssets or getContext, which otherwise return null.
 */
package com.obdetro.reswizard.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import okhttp3.HttpUrl;

public class MonitorCore {
    public static final String TAG = "Utils";
    /**
     * Shared static state, written only by init and read by the getters.
     */
    private static Context context;
    private static AssetManager assets;

    private final static char[] HEX_DIGITS = {};

    /**
     * Emits two characters per byte, high nibble first, so the output is twice the input length;
     * for example, byte 0x3A looks up index 3 and then index 10 of the table.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i += 1) {
            sb.append(HEX_DIGITS[(bytes[i] & 0xF0) >>> 4]).append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Reads the file in 1024-byte chunks until read returns 0 or -1 and feeds each chunk to the
     * digest. Any exception, such as a missing file or an unknown algorithm name, prints a line
     * and returns null.
     */
    static String fileDigest(File file) {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("");
            for (int len; (len = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, len);
            }
            in.close();
            return toHex(digest.digest());
        } catch (Exception e) {
            System.out.println("error");
            return null;
        }
    }

    /**
     * A null ctx throws NullPointerException at getAssets, and the assets are fetched once here
     * rather than on each getAssets call.
     */
    static void init(Context ctx) {
        context = ctx;
        assets = context.getAssets();
    }

    static AssetManager getAssets() {
        return assets;
    }

    static Context getContext() {
        return context;
    }

    //1 2G 2 3G 3 4G 4 wifi
    public static int networkType(Context context) {
        // Returns 0 when there is no context, no active network, or an unclassified type. Type 1
        // (ConnectivityManager.TYPE_WIFI) returns 4, and type 0 (TYPE_MOBILE) is classified by its
        // subtype.
        if (context == null) {
            return 0;
        }
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return 0;
        }

        if (networkInfo.getType() == 1) {
            return 4;
        }

        if (networkInfo.getType() == 0) {
            // For example, HSDPA returns 2 and LTE returns 3, while a mobile subtype not listed in
            // the checks below falls through to 0.
            int subTypeId = networkInfo.getSubtype();

            if (subTypeId == TelephonyManager.NETWORK_TYPE_CDMA || subTypeId == TelephonyManager.NETWORK_TYPE_GPRS || subTypeId == TelephonyManager.NETWORK_TYPE_EDGE) {
                return 1;
            }
            if (subTypeId == TelephonyManager.NETWORK_TYPE_UMTS || subTypeId == TelephonyManager.NETWORK_TYPE_HSDPA || subTypeId == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || subTypeId == TelephonyManager.NETWORK_TYPE_EVDO_0 || subTypeId == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                return 2;
            }
            if (subTypeId == TelephonyManager.NETWORK_TYPE_LTE) {
                return 3;
            }
        }
        return 0;
    }

    public static void deleteFile(File file, String message) {
        // The result is only logged together with the caller's message, so callers cannot tell
        // whether deletion succeeded.
        boolean ret = file.delete();
        if (!ret)
            QpLogger.logInfo("Utils", "Cannot delete file " + file.getName() + " message: " + message);
    }

    public static void renameFile(File oldFile, File newFile, String message) {
        // Like deleteFile, a failed rename is logged but not reported to the caller.
        boolean ret = oldFile.renameTo(newFile);
        if (!ret)
            QpLogger.logInfo("QPPackage", "Cannot rename file " + oldFile.getName() + "" + newFile.getName() + " message: " + message);
    }

    static String hostAndPath(String url) {
        // Returns null for a string HttpUrl cannot parse. Otherwise the result is the host
        // directly followed by the encoded path, dropping scheme, port, query and fragment; for
        // example, host h with path /a/b gives "h/a/b".
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append(httpUrl.host());
        sb.append(httpUrl.encodedPath());
        return sb.toString();
    }

}
