package com.obdetro.react.modules.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.update.NewAppInfo;
import com.evsafen.sdk.update.UpdateUtil;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.newupdater.NewUpdater;
import com.obdetro.react.modules.packageupdate.PackageUpdateModule;
import com.obdetro.react.packages.RNXReactPackageTest;
import com.obdetro.react.views.TestReactHost;
import com.obdetro.reswizard.core.QPIOUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The package store holds nothing: no offline package is there. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterModulesTest {
    private final TestReactHost host = new TestReactHost(RuntimeEnvironment.getApplication());

    @Before
    public void waitForResWizard() throws Exception {
        // the program's start has started ResWizard: its start-up sync goes first
        CountDownLatch started = new CountDownLatch(1);
        QPIOUtils.post2(() -> QPIOUtils.post2(started::countDown));
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void anAppUpdateLeftForJsIsHandedOverAndNoPackageIsThere() throws Exception {
        // the three modules the registered package gives JS
        UpdaterModule module = (UpdaterModule) RNXReactPackageTest.module(host, "RNXUpdater");
        Answer none = new Answer();
        module.checkAppUpgrade(none);
        assertEquals("error", none.message);

        NewAppInfo info = new NewAppInfo();
        info.version = "2.0";
        info.updateUrl = "https://app.example/app.apk";
        UpdateUtil.startNativeUpdate(info);
        Answer pending = new Answer();
        module.checkAppUpgrade(pending);
        assertEquals("https://app.example/app.apk", pending.map().getString("updateUrl"));
        assertEquals("2.0", pending.map().getString("newVersion"));


        // RNXPackageModule: no local or updated package
        PackageUpdateModule packages = (PackageUpdateModule) RNXReactPackageTest.module(host, "RNXPackageModule");
        Answer current = new Answer();
        packages.getCurrentLocalPackageVersion(current);
        assertEquals("-1", current.value());
        Answer updated = new Answer();
        packages.getUpdateLocalPackageVersion(updated);
        assertEquals("", updated.value());

        // RNXNewUpdater: nothing listed, and the cost of a package never downloaded is refused
        NewUpdater updater = (NewUpdater) RNXReactPackageTest.module(host, "RNXNewUpdater");
        Answer all = new Answer();
        updater.getAllPackageVersion(all);
        assertEquals(0, ((ReadableArray) all.value()).size());
        Answer cost = new Answer();
        updater.checkUpdatePackageCostWithProjectId("shop", cost);
        assertEquals(String.valueOf(NewUpdater.ConnotFindPackage), cost.code);
    }
}
