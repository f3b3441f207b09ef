/*
 * Holds back callers until the current package update round settles. The first addReadyCallback
 * registers one observer with ResWizard. Each batch announced by onPackagesChanged adds its
 * package ids to pending, and each updated or failed package removes one. When pending becomes
 * empty, ready flips once and for good, the queued callbacks run, and any later caller is answered
 * at once.
 */
package com.obdetro.reswizard.recovery;

import com.obdetro.reswizard.core.PackageUpdateObserver;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 崩溃恢复模式下的离线包更新：等本轮更新的包都已更新或失败后，再通知等待者继续加载。
 */
public class RecoveryUpdater {

    public interface Callback {
        void onReady();
    }

    private static final RecoveryUpdater INSTANCE = new RecoveryUpdater();

    private final List<Callback> callbacks = new ArrayList<>();
    private final Set<String> pending = new HashSet<>();
    private boolean observing = false;
    private boolean ready = false;

    public static RecoveryUpdater getInstance() {
        return INSTANCE;
    }

    public void addReadyCallback(Callback callback) {
        synchronized (this) {
            if (!ready) {
                callbacks.add(callback);
                if (!observing) {
                    observing = true;
                    ResWizard.getInstance().addUpdateObserver(observer);
                }
                return;
            }
        }
        // Run after the lock is released, so no lock is held while the callback works.
        callback.onReady();
    }

    private final PackageUpdateObserver observer = new PackageUpdateObserver() {
        @Override
        public String getObserverName() {
            return "RecoveryUpdater";
        }

        @Override
        public void onPackagesChanged(Collection<Package> updateBatch, Collection<Package> staleBatch, String reason) {
            synchronized (RecoveryUpdater.this) {
                for (Package p : updateBatch) {
                    pending.add(p.packageId);
                }
            }
            // An empty batch leaves pending empty, so ready is reached at once. Example: batch {a,
            // b}; a updated leaves {b}; b failed empties it and runs the callbacks.
            checkReady();
        }

        @Override
        public void onPackageUpdated(Package pkg, String fingerPrintJson) {
            done(pkg);
        }

        @Override
        public void onPackageFailed(Package pkg) {
            done(pkg);
        }
    };

    private void done(Package pkg) {
        synchronized (this) {
            if (pkg != null) {
                pending.remove(pkg.packageId);
            }
        }
        checkReady();
    }

    private void checkReady() {
        List<Callback> toRun;
        synchronized (this) {
            if (ready || !pending.isEmpty()) {
                return;
            }
            ready = true;
            // Callbacks are copied and cleared under the lock, then run outside it.
            toRun = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (Callback c : toRun) {
            c.onReady();
        }
    }
}
