/*
 * Checks the three updater modules a registered React package gives JS, on a store that holds no
 * offline package. One test reads each module's answers: the app upgrade before and after an
 * update is left for JS, the package versions, and the package list and download cost. The other
 * test reaches ResWizard's observer list by reflection and feeds download progress to the observer
 * the module registered, then reads the percentages JS received. Every test first waits out
 * ResWizard's start-up sync and ends by closing TestHost's flow.
 */
package com.obdetro.react.modules.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.update.NewAppInfo;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.standardwormpex.thread.PerfTrace;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.newupdater.NewUpdater;
import com.obdetro.react.modules.packageupdate.PackageUpdateModule;
import com.obdetro.react.packages.RNXReactPackageTest;
import com.obdetro.react.monitor.JsHost;
import com.obdetro.react.views.TestReactHost;
import com.obdetro.reswizard.core.PackageUpdateObserver;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.core.QPIOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The package store holds nothing: no offline package is there. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterModulesTest {
    /**
     * One host per test instance; RNXReactPackageTest.module looks the modules up on it by their
     * JS names.
     */
    private final TestReactHost host = new TestReactHost(RuntimeEnvironment.getApplication());

    @Before
    public void waitForResWizard() throws Exception {
        // the program's start has started ResWizard: its start-up sync goes first
        CountDownLatch started = new CountDownLatch(1);
        // The countdown is posted from inside a task on the same queue, so on an ordered queue it
        // runs after the work queued before the outer task and after anything that work queued
        // while it ran.
        QPIOUtils.post2(() -> QPIOUtils.post2(started::countDown));
        // Ten seconds bounds the wait, so a stuck queue fails the test instead of hanging it.
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void anAppUpdateLeftForJsIsHandedOverAndNoPackageIsThere() throws Exception {
        // the three modules the registered package gives JS
        UpdaterModule module = (UpdaterModule) RNXReactPackageTest.module(host, "RNXUpdater");
        // Before any update is handed over, checkAppUpgrade is expected to answer with the message
        // "error".
        Answer none = new Answer();
        module.checkAppUpgrade(none);
        assertEquals("error", none.message);

        NewAppInfo info = new NewAppInfo();
        info.version = "2.0";
        info.updateUrl = "https://app.example/app.apk";
        // The order matters: the update has to be left before the second check, which must find
        // it.
        UpdateUtil.startNativeUpdate(info);
        Answer pending = new Answer();
        module.checkAppUpgrade(pending);
        // The answer maps updateUrl to the info's updateUrl and newVersion to its version field,
        // here "2.0".
        assertEquals("https://app.example/app.apk", pending.map().getString("updateUrl"));
        assertEquals("2.0", pending.map().getString("newVersion"));


        // RNXPackageModule: no local or updated package
        PackageUpdateModule packages = (PackageUpdateModule) RNXReactPackageTest.module(host, "RNXPackageModule");
        Answer current = new Answer();
        packages.getCurrentLocalPackageVersion(current);
        // With no local package the current version comes back as the string "-1", while the
        // updated version below is an empty string.
        assertEquals("-1", current.value());
        Answer updated = new Answer();
        packages.getUpdateLocalPackageVersion(updated);
        assertEquals("", updated.value());

        // RNXNewUpdater: nothing listed, and the cost of a package never downloaded is refused
        NewUpdater updater = (NewUpdater) RNXReactPackageTest.module(host, "RNXNewUpdater");
        Answer all = new Answer();
        updater.getAllPackageVersion(all);
        // The package list arrives as a ReadableArray, and it is empty because the store holds
        // nothing.
        assertEquals(0, ((ReadableArray) all.value()).size());
        Answer cost = new Answer();
        updater.checkUpdatePackageCostWithProjectId("shop", cost);
        // The refusal is an error code, compared as the string form of the
        // NewUpdater.ConnotFindPackage constant.
        assertEquals(String.valueOf(NewUpdater.ConnotFindPackage), cost.code);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPackagesDownloadProgressReachesJsAtEachStep() throws Exception {
        JsHost js = new JsHost().asProject("shop");
        NewUpdater updater = new NewUpdater(js.context);
        // The feed below finds nothing unless an observer named for the package is in ResWizard's
        // list, so the module is initialised before anything is fed.
        updater.initialize();
        Field manager = ResWizard.class.getDeclaredField("updateManager");
        manager.setAccessible(true);
        Field observers = manager.getType().getDeclaredField("observers");
        observers.setAccessible(true);
        // The list object itself is kept rather than a copy, so an observer added after this line
        // is still seen when the loop walks it.
        List<PackageUpdateObserver> list = (List<PackageUpdateObserver>) observers.get(manager.get(ResWizard.getInstance()));
        Package pkg = new Package();
        pkg.packageId = "shop_android";
        CountDownLatch fed = new CountDownLatch(1);
        // once the module's observer is added, the download reports as it does, in 4% steps
        PerfTrace.postToBackground(() -> QPIOUtils.post2(() -> {
            // If no observer carries the expected name, nothing is fed, yet the latch still counts
            // down; the test then fails on the percentages instead of timing out.
            for (PackageUpdateObserver observer : list) {
                // The name sought is "RNXNewUpdater" followed by the package id.
                if (observer.getObserverName().equals("RNXNewUpdatershop_android")) {
                    observer.onDownloadProgress(pkg, 0, 100);
                    observer.onDownloadProgress(pkg, 8, 100);
                    observer.onDownloadProgress(pkg, 12, 100);
                }
            }
            fed.countDown();
        }), null);
        assertTrue(fed.await(10, TimeUnit.SECONDS));
        List<Double> percents = new ArrayList<>();
        // Only jsUpdateProgressEvent events count, and they are taken in the order they were
        // emitted.
        for (Object[] event : js.emitted) {
            if ("jsUpdateProgressEvent".equals(event[0])) {
                percents.add(((ReadableMap) event[1]).getDouble("percent"));
            }
        }
        // Each step is the progress over the total: 0, 8 and 12 out of 100 must reach JS as 0.0,
        // 0.08 and 0.12, in that order.
        assertEquals(Arrays.asList(0.0, 0.08, 0.12), percents);
    }

    /**
     * JUnit runs this after each test even when an assertion has failed, so TestHost.endFlow is
     * reached on every path.
     */
    @After
    public void endFlow() throws Exception {
        TestHost.endFlow();
    }
}
