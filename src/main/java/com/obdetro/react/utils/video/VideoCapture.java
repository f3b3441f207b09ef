/*
 * Defines the contract a screen-recording capture follows during a recognition session, plus a
 * configuration read by its implementations. As UnuploadVideoCapture uses it, frames arrive
 * through onRecognizeResult, checkMiddleSuccess looks for an early success, handleFinish closes
 * the session and reset clears it. VideoCaptureConfig values are public mutable statics, so a
 * change applies process-wide to every capture.
 */
package com.obdetro.react.utils.video;

import android.support.annotation.Nullable;

import com.syletix.DecodeCodeInfo;

import java.util.Set;

/**
 * 通用录屏接口
 */
public interface VideoCapture {
    String MODULE_NAME = "VideoCapture";

    /**
     * 是否需要录制屏幕
     */
    boolean shouldRecord();

    /**
     * 识别结果
     */
    void onRecognizeResult(int frameIndex, int frameRate, Set<DecodeCodeInfo> set, String result);

    void handleFinish(long endAt);

    /**
     * 判定是否中间已经识别成功
     */
    void checkMiddleSuccess();

    /**
     * 是否上传视频信息
     */
    boolean shouldUpload();

    /**
     * 录屏本地文件
     */
    @Nullable
    String getVideoPath2();

    void reset();

    class VideoCaptureConfig {
        public static boolean shouldRecordEnabled = true;
        public static boolean shouldUploadEnabled = true;

        // 无效帧裁剪：定位点前保留的帧数
        public static int invalidImageFrame = 5;
        /**
         * Both windows are in milliseconds and are compared against gaps between frame timestamps.
         * Their sum, 6000 by default, is how far back checkMiddleSuccess walks before settling on
         * a plain success.
         */
        public static int locationImageIncludeSuccessMs = 3000;
        public static int locationImageExcludeSuccessMs = 3000;

        // 每天最多上传的视频数
        public static int maxUploadVideoOneDay = 3;

        public static int diffTypeSuccessMaxInterval = 1000;

        public static String toConfigString() {
            return "VideoCaptureConfig{" +
                    "shouldRecord=" + shouldRecordEnabled +
                    ", shouldUpload=" + shouldUploadEnabled +
                    ", invalidImageFrame=" + invalidImageFrame +
                    ", locationImageIncludeSuccessMs=" + locationImageIncludeSuccessMs +
                    ", locationImageExcludeSuccessMs=" + locationImageExcludeSuccessMs +
                    ", maxUploadVideoOneDay=" + maxUploadVideoOneDay +
                    ", diffTypeSuccessMaxInterval=" + diffTypeSuccessMaxInterval +
                    '}';
        }
    }
}
