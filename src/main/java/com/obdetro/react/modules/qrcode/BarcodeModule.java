/*
 * Exposes three promise-based React methods backed by the native bcmodule library: one generates a
 * numeric barcode string for a user, one saves content bytes and one reads stored content as
 * Base64. Each method first calls checkOrLoad, which makes sure a single load attempt has
 * finished, whether the constructor's background task or an earlier caller made it. If that load
 * failed, the method rejects. Every native call receives the absolute path of a private working
 * directory. genBarcode also records the outcome and elapsed time through UELogHelper and Logger.
 */
package com.obdetro.react.modules.qrcode;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obdetro.react.devsupport.log.Lg;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.uelog.ServerTimeHolder;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.thread.PerfTrace;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BarcodeModule extends ReactContextBaseJavaModule {

    private static final String BARCODE_DEFAULT_ERROR_CODE = "-50001";
    private static final String BARCODE_NULL_POINTER_ERROR_CODE = "-50002";
    private static final String BARCODE_TOO_LONG_ERROR_CODE = "-50003";
    /**
     * Cached here; getWorkDir creates it on demand.
     */
    private File workDir;
    public static final String BARCODE_TAG = "BarcodeModule";
    public static final String BARCODE_TIME = "BarCodeGenConsumingTime";
    /**
     * Load state: a count of 2 means not started, 1 means loading and 0 means finished, whether
     * the load succeeded or failed.
     */
    public final CountDownLatch latch = new CountDownLatch(2);
    /**
     * Volatile so that threads which did not run the load see the failure flag.
     */
    private volatile boolean loadFailed;


    public BarcodeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        workDir = getWorkDir();
        // Starts the load early on a background thread, so the first JS call usually finds the
        // library ready.
        PerfTrace.postToBackground(new Runnable() {
            @Override
            public void run() {
                checkOrLoad();
            }

        }, "LoadBarCode");

    }

    // The first caller loads the native library; concurrent callers wait for it to finish
    private void checkOrLoad() {
        long count;
        // Reading and decrementing under one lock ensures only one thread ever sees a count of 2
        // and becomes the loader.
        synchronized (latch) {
            count = latch.getCount();
            if (count == 2) {
                latch.countDown();
            }
        }
        if (count == 0) {
            return;
        }
        // Another thread is loading, so this thread waits for it; if interrupted, it returns
        // before the load has finished.
        if (count == 1) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        PerfTrace.beginTrace("bcmoduleLoadSo");
        try {
            // Throwable is caught because a failed native load raises UnsatisfiedLinkError, which
            // is an Error and not an Exception.
            System.loadLibrary("bcmodule");
        } catch (Throwable e) {
            loadFailed = true;
            Lg.e(BARCODE_TAG, "load so fail", e);
            Logger.error(BARCODE_TAG, ThrowableStringifier.stringify(e));
        } finally {
            // Counting down in finally moves the count to 0 and releases waiting callers even when
            // loading failed.
            latch.countDown();
            PerfTrace.endTrace();
        }

    }


    public File getWorkDir() {
        if (workDir == null) {
            workDir = getReactApplicationContext().getDir("token_dir", Context.MODE_PRIVATE);
        }
        // Recreates the directory if it was deleted after being cached.
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        return workDir;
    }

    @Override
    public String getName() {
        return "RNXBarcodeManager";
    }

    /**
     * True only for a non-empty string made entirely of digits; null or "" gives false.
     */
    private boolean isAllDigit(String uid) {
        if (uid != null && uid.length() > 0) {
            for (int i = 0; i < uid.length(); i++) {
                if (!Character.isDigit(uid.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static native String genBarcode(String idsn, String path, int timesn);

    @ReactMethod
    public void genBarcode(String userId, Promise promise) {
        checkOrLoad();
        if (loadFailed) {
            promise.reject(BARCODE_DEFAULT_ERROR_CODE, "load so fail");
            return;
        }
        // Server time is converted from milliseconds to seconds and truncated to int.
        int serverTime = (int) (ServerTimeHolder.getServerTime2() / 1000);
        long currentTime = System.currentTimeMillis();
        String result = genBarcode(userId, getWorkDir().getAbsolutePath(), serverTime);
        long costTime = (System.currentTimeMillis() - currentTime);
        String costTime_format = costTime + "ms";
        String errorCode;
        String msg;
        // Success needs a non-null, non-empty, all-digit result; anything else is sorted into an
        // error code and message.
        if ((result == null || result.length() == 0 || !isAllDigit(result))) {
            if (result == null) {
                errorCode = BARCODE_NULL_POINTER_ERROR_CODE;
                msg = "gen return null";
            } else {
                // Non-numeric results of 512 characters or more are reported as too long without
                // being parsed.
                if (result.length() >= 512) {
                    errorCode = BARCODE_TOO_LONG_ERROR_CODE;
                    msg = "gen return too large";
                } else {
                    // Otherwise the first signed integer in the text becomes the error code, so
                    // "err -3 x" gives "-3"; if there is none, the code is -50001.
                    errorCode = getNumber(result);
                    if (TextUtils.isEmpty(errorCode)) {
                        errorCode = BARCODE_DEFAULT_ERROR_CODE;
                    }
                    msg = "gen result:" + errorCode;
                }

            }
            UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveKeyValue(BARCODE_TAG, "fail,time:" + serverTime + ", msg:" +
                    msg);
            UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveKeyValue(BARCODE_TIME, "fail:" + costTime_format);
            Logger.info("Barcode", "fail cost time:" + costTime_format);
            promise.reject(errorCode, msg);
        } else {
            UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveKeyValue(BARCODE_TAG, "success, time:" + serverTime + ", barcode:" + result);
            UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveKeyValue(BARCODE_TIME, "success:" + costTime_format);
            Logger.info("Barcode", "success cost time:" + costTime_format);
            promise.resolve(result);
        }
    }

    /**
     * 截取数字
     *
     * @param content 内容
     * @return 中的数字
     */
    public String getNumber(String content) {
        // Matches an optional minus sign followed by digits; group(0) is the first such match.
        Pattern pattern = Pattern.compile("-?\\d+");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    @ReactMethod
    public void saveContent(String content, Promise promise) {
        checkOrLoad();
        if (loadFailed) {
            promise.reject("fail", "load so fail");
            return;
        }
        // If Base64 decoding throws, the empty array stays and is passed to the native call.
        byte[] cbyte = {};
        // The literal "delete" is passed as its raw bytes, not Base64-decoded.
        if ("delete".equals(content)) {
            cbyte = content.getBytes();
        } else {
            try {
                cbyte = Base64.decode(content, Base64.DEFAULT);
            } catch (Exception e) {

            }
        }
        boolean result = saveContent(cbyte, getWorkDir().getAbsolutePath());
        if (result) {
            promise.resolve("succ");
        } else {
            UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveKeyValue("BarcodeModule", "save fail");
            promise.reject("fail", "save fail");

        }
    }

    public static native boolean saveContent(byte[] cbyte, String path);

    @ReactMethod
    public void getContent(String idsn, String metadata, Promise promise) {
        checkOrLoad();
        if (loadFailed) {
            promise.reject("fail", "load so fail");
            return;
        }
        // The id must be non-empty and all digits before the native call is made.
        if (TextUtils.isEmpty(idsn)) {
            promise.reject("fail", "uid is empty");
            return;
        }
        if (!isAllDigit(idsn)) {
            promise.reject("fail", "uid not all digit..");
            return;
        }
        byte[] result = getContent(getWorkDir().getAbsolutePath(), idsn, "");
        if (result != null && result.length > 0) {
            // Base64.DEFAULT on Android inserts line breaks into the encoded output.
            String base64image = Base64.encodeToString(result, Base64.DEFAULT);
            promise.resolve(base64image);
        } else {
            UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveKeyValue("BarcodeModule", "get fail");
            promise.reject("fail", "get fail");
        }
    }

    public static native byte[] getContent(String path, String idnsn, String metadata);
}
