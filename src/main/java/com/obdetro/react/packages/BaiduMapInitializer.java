/*
 * Startup hooks for location logging and the map SDK. initRoughLocation logs a start action only
 * when the LOCATION_BEACON_LOG property is true. initBaiduMap runs SDKInitializer once and uses a
 * two-count latch as both a flag and a barrier.
 */
package com.obdetro.react.packages;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;
import com.obdetro.react.modules.roughlocation.RoughLocationStarter;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.SyncInit;

import java.util.concurrent.CountDownLatch;

/**
 * 百度地图初始化
 */
public class BaiduMapInitializer {
    @AcceptProp(name = "LOCATION_BEACON_LOG", defaultValue = "false")
    public static boolean locationBeaconLog;

    private static final CountDownLatch initLatch = new CountDownLatch(2);

    @SyncInit
    public static void initRoughLocation(Application application) {
        if (locationBeaconLog) {
            RoughLocationStarter.logAction("start");
        }
    }

    /**
     * 初始化百度地图Core。
     * 只初始化一次，并发调用时等待初始化完成。
     */
    public static void initBaiduMap(Application application) {
        long count = -1;
        synchronized (initLatch) {
            count = initLatch.getCount();
            // Count 2 means nobody has started: this caller claims the initialization by dropping
            // the count to 1. Callers seeing 1 wait for it to finish, and callers seeing 0 return
            // at once. An interrupted waiter returns without waiting further.
            if (count == 2) {
                initLatch.countDown();
            }
        }
        if (count == 0) {
            return;
        }
        if (count == 1) {
            try {
                initLatch.await();
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        // The count reaches 0 even if this throws, so later callers do not wait forever.
        try {
            SDKInitializer.initialize(application);
        } finally {
            initLatch.countDown();
        }
    }

}
