/*
 * Bridges a package-update service to JavaScript under the module name "RNXPackageModule". The
 * constructor saves the application context in a static field and registers an observer with the
 * ResWizard singleton. When packages change while an app update is pending, the observer marks the
 * update and forwards it through UpdaterModule. When a package fails after initialize, it emits an
 * "updateEvent" through sendEventToJs. The JS-callable methods build a package id from the project
 * id plus "_android", look up the current or the updated package, and report it through callbacks;
 * checkUpdate only starts a check.
 */
package com.obdetro.react.modules.packageupdate;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.updater.UpdaterModule;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.reswizard.core.PackageUpdateObserver;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.Logger;

import java.util.Collection;

public class PackageUpdateModule extends ReactContextBaseJavaModule {

    public static final String TAG = "PackageUpdateModule";

    /**
     * Static so the observer and the static sendEventToJs can reach it; each new module instance
     * overwrites it with its own application context.
     */
    private static ReactContext mReactContext = null;
    /**
     * Set by initialize; package failures reported before then are dropped, not queued.
     */
    private static boolean moduleInitComplete = false;

    public PackageUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = getReactApplicationContext();
        // Each constructed module registers a new observer, and each reports the same name, TAG.
        ResWizard.getInstance().addUpdateObserver(new PackageUpdateObserver() {
            @Override
            public void onPackagesChanged(Collection<Package> added, Collection<Package> removed, String first) {
                // Acts only when pending app info is present; the added and removed collections
                // are not read, and the third argument is only logged.
                if (UpdateUtil.pendingAppInfo != null) {
                    Logger.error(TAG, "更新信息：" + first);
                    UpdateUtil.hasPendingUpdate = true;
                    UpdaterModule.sendEventToJs(UpdateUtil.pendingAppInfo);
                }
            }

            @Override
            public boolean shouldReplacePackage(Package currentPackage, Package updatedPackage) {
                // Every updated package is accepted in place of the current one, with no version
                // comparison.
                return true;
            }

            @Override
            public void onPackageFailed(Package failedPackage) {
                // only notify JS once the module has been initialized
                if (failedPackage != null && moduleInitComplete) {
                    // Reuses the static emitter, so the event carries packageid, version and type
                    // of the failed package.
                    sendEventToJs(failedPackage);
                }
            }

            @Override
            public String getObserverName() {
                return TAG;
            }
        });
    }

    @Override
    public String getName() {
        return "RNXPackageModule";
    }

    @Override
    public void initialize() {
        super.initialize();
        // Opens the gate checked in onPackageFailed; it is static, so once any instance
        // initializes it stays open for all.
        moduleInitComplete = true;
    }

    @ReactMethod
    public void getCurrentLocalPackageVersion(Callback callback) {
        ReactApplicationContext project = getReactApplicationContext();
        // A project id "demo" gives the package id "demo_android"; getUpdateLocalPackageVersion
        // builds the same id.
        String packageId = ReactHostManager.getInstance().getProjectId(project) + "_android";
        Package aPackage = ResWizard.getInstance().getPackage(packageId);
        if (aPackage == null) {
            // The version reaches JS as a string, and "-1" means no local package; a package with
            // version 7 yields "7".
            callback.invoke(Integer.toString(-1));
        } else {
            callback.invoke(Integer.toString(aPackage.version));
        }
    }

    @ReactMethod
    public void checkUpdate() {
        ResWizard.getInstance().checkForUpdates();
    }

    @ReactMethod
    public void getUpdateLocalPackageVersion(Callback callback) {
        String packageId = ReactHostManager.getInstance().getProjectId(getReactApplicationContext()) + "_android";
        Package aPackage = ResWizard.getInstance().getUpdatedPackage(packageId);
        if (aPackage != null) {
            // An update is reported as a map, but its absence as an empty string, so JS must check
            // the type of the value it receives.
            callback.invoke(getWritableMapByPackage(aPackage));
        } else {
            callback.invoke("");
        }
    }

    /**
     * Builds the JS payload with keys "packageid", "version" and "type", copied straight from the
     * package fields.
     */
    private static WritableMap getWritableMapByPackage(Package aPackage) {
        WritableMap map = Arguments.createMap();
        map.putString("packageid", aPackage.packageId);
        map.putInt("version", aPackage.version);
        map.putInt("type", aPackage.type);
        return map;
    }

    public static void sendEventToJs(Package failedPackage) {
        // Sends through the static context, so it targets whichever context the most recent
        // constructor stored.
        ReactEventSender.sendEventOrInit(mReactContext, ReactHostManager.getInstance().getProjectId(mReactContext), "updateEvent", getWritableMapByPackage(failedPackage), false);
    }
}
