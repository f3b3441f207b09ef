/*
 * Counts updated and failed packages through its observer. The observer must be obtained with
 * getObserver and registered before any count changes; start only logs the totals so far.
 */
package com.obdetro.reswizard.support;

import com.obdetro.reswizard.core.PackageUpdateObserver;
import com.obdetro.reswizard.core.QpLogger;
import com.obdetro.reswizard.core.model.Package;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 统计离线包更新结果（更新成功、失败的包数），启动检查完成后输出。
 */
public class StatsReporter {
    /**
     * Atomic so increments arriving on different threads are not lost. Neither counter is ever
     * reset, so a later start reports running totals.
     */
    private final AtomicInteger updated = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    private final PackageUpdateObserver observer = new PackageUpdateObserver() {
        @Override
        public String getObserverName() {
            return "StatsReporter";
        }

        @Override
        public void onPackageUpdated(Package pkg, String fingerPrintJson) {
            updated.incrementAndGet();
        }

        @Override
        public void onPackageFailed(Package pkg) {
            failed.incrementAndGet();
        }
    };

    public PackageUpdateObserver getObserver() {
        return observer;
    }

    public void start() {
        QpLogger.logInfo("StatsReporter", String.format("updated=%d failed=%d", updated.get(), failed.get()));
    }
}
