/*
 * Posts a background task named "ScannerCheckAndUpdate" that first runs SoUpdateManager's update
 * check for the scanner library, then clears the video files stored by VideoCaptureUtil.
 */
package com.obdetro.react.modules.qrcode;

import android.app.Application;

import com.evsafen.soupdate.SoUpdateManager;
import com.evsafen.standardwormpex.thread.PerfTrace;
import com.evsafen.standardwormpex.application.SyncInit;
import com.obdetro.react.utils.video.VideoCaptureUtil;

public class ScannerBootstrap {
    @SyncInit
    public static void checkAndUpdate(final Application app) {
        PerfTrace.postToBackground(new Runnable() {
            @Override
            public void run() {
                // 检查更新，下载扫描so
                SoUpdateManager.checkUpdate(app);
                VideoCaptureUtil.clearVideoFiles();
            }
        }, "ScannerCheckAndUpdate");
    }
}
