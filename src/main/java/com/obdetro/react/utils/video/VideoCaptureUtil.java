/*
 * Chooses which capture strategy all recording callbacks go to, and makes that choice again on
 * each call. getInstance reloads remote settings at most once a second and reads the number of
 * uploads stored for today's date. It then points the shared strategy at VideoUploader while that
 * count is below maxUploadVideoOneDay, and at UnuploadVideoCapture otherwise. The singleton holds
 * no capture state of its own: every interface method delegates to whichever strategy the latest
 * getInstance call picked. VideoUploader reports each successful upload back through
 * incrementUploadCount, which is how the daily limit advances.
 */
package com.obdetro.react.utils.video;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.certificate.ConfigCenter;
import com.evsafen.sdk.utils.SharedPreferencesUtil;
import com.evsafen.sdk.utils.Logger;
import com.syletix.DecodeCodeInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.json.JSONObject;

/**
 * Video捕捉工具
 */
public final class VideoCaptureUtil implements VideoCapture {

    private static final long ONE_HOUR_MS = 3600000;
    private static final String TAG = "VideoCaptureUtil";
    /**
     * Assigned in getInstance before the instance is returned; every delegating method below reads
     * it.
     */
    private static VideoCapture strategy;
    /**
     * Day key (yyyyMMdd) for which uploadCountToday was loaded; it is also the preference key that
     * incrementUploadCount writes to.
     */
    private static String lastDate;


    private static final String QUERY_URL = GlobalEnv.isProduct() ? "https://ms.shop.example/scanConf/query?pid=%s&vid=%s&gid=%s" : "http://ms.shop-test.example/scanConf/query?pid=%s&vid=%s&gid=%s";
    private static String logTag = "VideoCapture_util";
    private static  VideoCaptureUtil instance = null;

    /**
     * -1 means the count has not yet been read from preferences, so the first getInstance call
     * always loads it.
     */
    static int uploadCountToday = -1;
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    static Date today = new Date();
    private static long lastConfigTime = -1;
    public static final String LAST_UPLOAD_TIME_KEY = "lastUploadStrategyTime";
    public static final String UPLOAD_SUCCESS_NUM_KEY = "uploadSuccessNum";

    private VideoCaptureUtil() {
    }

    public static VideoCaptureUtil getInstance() {

        loadConfig();
        today.setTime(System.currentTimeMillis());

        String todayFormatted = dateFormat.format(today);
        // 跨越时间时，以及第一次重新获取数据
        if (!todayFormatted.equals(lastDate) || uploadCountToday < 0) {
            lastDate = todayFormatted;
            // Count stored under the date key in the TAG preferences, or 0 if none; when the date
            // rolls over, the new day's key is read, usually giving 0.
            uploadCountToday = SharedPreferencesUtil.getInt(TAG, todayFormatted, 0);
        }

        long now = System.currentTimeMillis();
        // With maxUploadVideoOneDay at 3, counts 0 to 2 keep the uploader and a count of 3
        // switches to the non-uploading strategy.
        boolean canStillUpload = uploadCountToday < VideoCapture.VideoCaptureConfig.maxUploadVideoOneDay;
        if (canStillUpload) {
            VideoUploader uploader = VideoUploader.getInstance();
            // Only a switch to the uploader records the time and logs; repeated calls that keep
            // the same strategy change nothing.
            if (uploader != strategy) {
                SharedPreferencesUtil.putDefaultLong(LAST_UPLOAD_TIME_KEY, now);
                Logger.debug(logTag, "使用上传视频策略，" + todayFormatted + "已上传次数：" + uploadCountToday);
                strategy = uploader;
            }
        } else {
            UnuploadVideoCapture unuploadCapture = UnuploadVideoCapture.getInstance();
            if (unuploadCapture != strategy) {
                Logger.debug(logTag, "使用不上传视频策略，" + todayFormatted + "已上传次数：" + uploadCountToday);
                strategy = unuploadCapture;
            }
        }

        // Double-checked lazy creation; the strategy selection above still runs on every call, not
        // just the first.
        if (VideoCaptureUtil.instance == null) {
            synchronized (VideoCaptureUtil.class) {
                if (VideoCaptureUtil.instance == null) {
                    VideoCaptureUtil.instance = new VideoCaptureUtil();
                }
            }
        }
        return VideoCaptureUtil.instance;
    }

    protected HandlerThread handlerThread;
    protected class VideoCaptureHandler extends  Handler{

        public VideoCaptureHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * Called from VideoUploader's upload success callback; it persists under lastDate, the day key
     * of the most recent getInstance call, rather than the current clock's date.
     */
    static void incrementUploadCount() {
        uploadCountToday ++;
        SharedPreferencesUtil.putInt(TAG, lastDate, uploadCountToday);
    }
    @Override
    public boolean shouldRecord() {
        return strategy.shouldRecord();
    }

    @Override
    public void onRecognizeResult(final int total, final int num, final Set<DecodeCodeInfo> codeInfo, final String picturePath) {
        strategy.onRecognizeResult(total, num, codeInfo, picturePath);
    }

    @Override
    public void checkMiddleSuccess() {
        strategy.checkMiddleSuccess();
    }

    @Override
    public void handleFinish(final long message) {
        strategy.handleFinish(message);
    }

    private static void loadConfig() {
        long now = System.currentTimeMillis();
        //获取配置有最少1秒的时间间隔
        if (now - lastConfigTime <= 1000) {
            return;
        }
        // lastConfigTime starts at -1, so the first call always loads; a call 800 ms after a load
        // returns early, and one 1200 ms after loads again.
        lastConfigTime = now;

        JSONObject conf = ConfigCenter.getInstance().getOptJsonObject("barcodeScannerView");
        // Without a config object every VideoCaptureConfig value keeps what it already held; the
        // defaults below apply only to keys missing from a present object.
        if (conf != null) {
            VideoCaptureConfig.shouldRecordEnabled = conf.optBoolean("shouldRecord", true);
            VideoCaptureConfig.shouldUploadEnabled = conf.optBoolean("shouldUpload", true);
            VideoCaptureConfig.invalidImageFrame = conf.optInt("invalidImageFrame", 5);
            VideoCaptureConfig.locationImageIncludeSuccessMs = conf.optInt("locationImageIncludeSuccessMs", 3000);
            VideoCaptureConfig.locationImageExcludeSuccessMs = conf.optInt("locationImageExcludeSuccessMs", 3000);
            VideoCaptureConfig.maxUploadVideoOneDay = conf.optInt("maxUploadVideoOneDay", 3);
            VideoCaptureConfig.diffTypeSuccessMaxInterval = conf.optInt("diffTypeSuccessMaxInterval", 1000);
        }
    }

    @Override
    public void reset() {
        strategy.reset();
    }

    @Override
    public boolean shouldUpload() {
        return strategy.shouldUpload();
    }

    @Nullable
    @Override
    public String getVideoPath2() {
        return strategy.getVideoPath2();
    }

     /**
      * Deletes every file in the uploader's video folder, finished .gz archives included, not only
      * temporary ones.
      */
     public static void clearVideoFiles() {
        VideoUploader.clearVideoFiles();
    }
}
