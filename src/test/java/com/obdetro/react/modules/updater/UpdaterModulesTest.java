package com.obdetro.react.modules.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.update.NewAppInfo;
import com.evsafen.sdk.update.UpdateUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.LoopbackServer;
import com.obdetro.react.modules.newupdater.NewUpdater;
import com.obdetro.react.modules.packageupdate.PackageUpdateModule;
import com.obdetro.reswizard.core.QPIOUtils;
import com.obdetro.reswizard.core.ResWizard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The package server has nothing new: no offline package is downloaded or loaded. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterModulesTest {
    private LoopbackServer server;
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

    @Before
    public void startResWizard() throws Exception {
        server = new LoopbackServer()
                .answer("/update", 200, "{\"status\":0,\"data\":{\"packageUpdateInfo\":[]}}");
        // nothing in the first commit starts ResWizard: done here as ResWizardTest does
        assertTrue(new File(QPIOUtils.ROOT_DIR, "kept").createNewFile());
        ResWizard.getInstance().init(RuntimeEnvironment.getApplication(), new ResWizard.ResWizardBuilder()
                .setAppId("pid").setAppSecret("vid")
                .setEnvironment("http://127.0.0.1:" + server.port() + "/update"));
        CountDownLatch started = new CountDownLatch(1);
        QPIOUtils.post2(() -> QPIOUtils.post2(started::countDown));
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anAppUpdateLeftForJsIsHandedOverAndNoPackageIsThere() {
        UpdaterModule module = new UpdaterModule(context);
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
        PackageUpdateModule packages = new PackageUpdateModule(context);
        Answer current = new Answer();
        packages.getCurrentLocalPackageVersion(current);
        assertEquals("-1", current.value());
        Answer updated = new Answer();
        packages.getUpdateLocalPackageVersion(updated);
        assertEquals("", updated.value());

        // RNXNewUpdater: nothing listed, and the cost of a package never downloaded is refused
        NewUpdater updater = new NewUpdater(context);
        Answer all = new Answer();
        updater.getAllPackageVersion(all);
        assertEquals(0, ((ReadableArray) all.value()).size());
        Answer cost = new Answer();
        updater.checkUpdatePackageCostWithProjectId("shop", cost);
        assertEquals(String.valueOf(NewUpdater.ConnotFindPackage), cost.code);
    }
}
