/*
 * Bridges ResWizard package updates and app update checks to JavaScript as the RNXUpdater module.
 * The constructor stores the context in a static field and registers a PackageUpdateObserver that
 * forwards installed and failed packages as events through ReactEventSender. App update info
 * passed to sendEventToJs before initialize is held in mAppInfo and sent once initialize sets
 * moduleInitComplete. JavaScript can also query pending app and offline package updates, start an
 * app download, and relaunch the project through SplashLauncher.
 */
package com.obdetro.react.modules.updater;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.SplashLauncher;
import com.obdetro.react.modules.newupdater.NewUpdater;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.reswizard.core.PackageUpdateObserver;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.update.NewAppInfo;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.Logger;

public class UpdaterModule extends ReactContextBaseJavaModule {

	private static final String TAG = UpdaterModule.class.getSimpleName();
	/**
	 * Stays false until initialize; before that, app update info is cached and
	 * package-failed events are dropped.
	 */
	private static boolean moduleInitComplete = false;
	private static NewAppInfo mAppInfo;
	/**
	 * Static, so it holds the context of the most recently constructed instance; the observer and
	 * sendEventToJs send through it.
	 */
	private static ReactContext mReactContext;

	public UpdaterModule(ReactApplicationContext reactContext) {
		super(reactContext);
		mReactContext = getReactApplicationContext();

		// Registered in the constructor, so it is in place before initialize; onPackageFailed
		// below still checks moduleInitComplete itself.
		ResWizard.getInstance().addUpdateObserver(new PackageUpdateObserver() {
			@Override
			public boolean shouldReplacePackage(Package currentPackage, Package newPackage) {
				// Accepts every replacement, whatever the versions of the two packages.
				return true;
			}

			// Unlike onPackageFailed, this sends localPackageUpdated without checking
			// moduleInitComplete. The payload holds only the type "update" and the installed
			// version.
			@Override
			public void onPackageInstalling(Package realInstallPackage) {
				/*向rn页面发送信息表示已经加载了资源文件*/
				ReactEventSender.sendEventOrInit(mReactContext, ReactHostManager.getInstance().getProjectId(mReactContext), "localPackageUpdated",
						getWritableMapByLocalPackage(realInstallPackage, "update"), false);
				Logger.error(TAG, "\u5411js\u53d1\u9001\u5df2\u7ecf\u66f4\u65b0\u7684\u79bb\u7ebf\u5305\u7684\u4fe1\u606f\uff1a" + realInstallPackage.version);
			}

			@Override
			public void onPackageFailed(Package unloadPackage) {
				// A failed package produces two events: localPackageUpdated with type and version,
				// then jsSourceUpdateEvent with packageid and version.
				if (unloadPackage != null && moduleInitComplete) {
					/*向rn页面发送信息表示下载完成已经可以用代码来更新离线包*/

					ReactEventSender.sendEventOrInit(mReactContext, ReactHostManager.getInstance().getProjectId(mReactContext), "localPackageUpdated"
							, UpdaterModule.getWritableMapByLocalPackage(unloadPackage, "update"), false);
					Logger.error(UpdaterModule.TAG, "\u5411js\u53d1\u9001\u5df2\u4e0b\u8f7d\u672a\u52a0\u8f7d\u7684\u79bb\u7ebf\u5305\u4fe1\u606f\uff1a" + unloadPackage.packageId);
					/*回调方式，通知业务js有离线包下载*/
					WritableMap map = UpdaterModule.getWritableMapByPackage(unloadPackage);
					ReactEventSender.sendEventOrInit(mReactContext, ReactHostManager.getInstance().getProjectId(mReactContext), "jsSourceUpdateEvent", map, false);
				}
			}

			@Override
			public String getObserverName() {
				// Example: project id "shop" gives the name "UpdaterModelshop_android".
				return "UpdaterModel" + ReactHostManager.getInstance().getProjectId(mReactContext) + "_android";
			}
		});
	}



	@Override
	public String getName() {
		return "RNXUpdater";
	}

	@Override
	public void initialize() {
		super.initialize();
		moduleInitComplete = true;
		// Sends the info that sendEventToJs cached before initialization; mAppInfo is not cleared
		// afterwards.
		if (mAppInfo != null) {
			UpdaterModule.sendEventToJs(mAppInfo);
			Logger.error(TAG, "rnx\u542f\u52a8\u5b8c\u6bd5\uff0c\u5411js\u53d1\u9001app\u66f4\u65b0\u4fe1\u606f: updateUrl:" + mAppInfo.updateUrl + " force:" + mAppInfo.forceUpdate);
		}
	}

	/**
	 * 检查是否app有更新
	 */
	@ReactMethod
	public void checkAppUpgrade(Promise promise) {
		// Both the flag and the info must be set; otherwise the promise is rejected with code
		// "error".
		if (UpdateUtil.hasPendingUpdate && UpdateUtil.pendingAppInfo != null) {
			promise.resolve(getWritableMapByAppInfo(UpdateUtil.pendingAppInfo));
			Logger.error(TAG, "js\u83b7\u53d6App\u66f4\u65b0\u4fe1\u606f: updateUrl:" + UpdateUtil.pendingAppInfo.updateUrl + " force:" + UpdateUtil.pendingAppInfo.forceUpdate);
		} else {
			promise.reject("error");
		}
	}

	/**
	 * 检查是否已经下载但未加载的离线包
	 */
	@ReactMethod
	public void checkJsOfflinePackageUpdate(Promise promise) {
		String projectId = ReactHostManager.getInstance().getProjectId(getReactApplicationContext());
		Package realInstallPackage = ResWizard.getInstance().getUpdatedPackage(projectId + "_android");
		Logger.error(TAG, "js\u83b7\u53d6\u672a\u5f53\u524d\u4e1a\u52a1\u5df2\u4e0b\u8f7d\u4f46\u52a0\u8f7d\u7684\u79bb\u7ebf\u5305");
		// When no package has been downloaded, JavaScript still gets a map, with the project id
		// and an empty string as version. Callers must accept version as either a number or "".
		if (realInstallPackage != null) {
			promise.resolve(getWritableMapByPackage(realInstallPackage));
		} else {
			WritableMap nPackage = Arguments.createMap();
			nPackage.putString("packageid", ReactHostManager.getInstance().getProjectId(getReactApplicationContext()));
			nPackage.putString("version", "");
			promise.resolve(nPackage);
		}
	}

	/**
	 * 立即下载并更新App
	 */
	@ReactMethod
	public void updateAppImmediatelyWithDownloadUrl(String downloadUrl, boolean force, Callback callback) {
		final NewAppInfo appinfo = new NewAppInfo();
		appinfo.forceUpdate = force;
		appinfo.updateUrl = downloadUrl;
		UpdateUtil updateUtil = new UpdateUtil(getCurrentActivity(), appinfo);
		/*标志正在下载*/
		NewUpdater.appDownloading = true;
		// The flag is set before the download starts and is reset only in onFinish, whatever
		// result that receives.
		updateUtil.downloadUpdateWithListener(downloadUrl, new UpdateUtil.ProgressListener() {
			@Override
			public void onStart() {
				NewUpdater.appDownloading = true;
			}

			@Override
			public void onProgress(int progress) {
				NewUpdater.appDownloading = true;

			}

			@Override
			public void onFinish(int result) {
				NewUpdater.appDownloading = false;
			}
		});
		// Invoked with no arguments once downloadUpdateWithListener returns, so it carries none of
		// the outcome passed to onFinish.
		callback.invoke();
	}

	//调用JS重启入口
	@ReactMethod
	public void reloadJsPackage() {
		Logger.error(TAG, "js\u8c03\u7528\u8f6f\u91cd\u542f");
		boolean packageReady = ResWizard.getInstance().isPackageReady(ReactHostManager.getInstance().getProjectId(getReactApplicationContext()) + "_android");
		// A package that is not ready is only reported, and the splash relaunch below still runs.
		if (!packageReady) {
			Logger.reportMessage("Replace qp package fail!!");
		}
		Logger.info(TAG, "js reload: " + ReactHostManager.getInstance().getProjectId(getReactApplicationContext()));
		SplashLauncher.launchSplash(ReactHostManager.getInstance().getProjectId(getReactApplicationContext()));
	}

	public static boolean isModuleInitComplete() {
		return moduleInitComplete;
	}

	public static void sendEventToJs(NewAppInfo appInfo) {
		if (appInfo != null) {
			// Before initialize, only the latest info is kept, because each call overwrites the
			// previous one. After initialize, the updateEvent is sent at once.
			if (!moduleInitComplete) {
				UpdaterModule.mAppInfo = appInfo;
				Logger.error(TAG, "rnx\u672a\u542f\u52a8\u5b8c\u6210\uff0c\u7f13\u5b58app\u66f4\u65b0\u4fe1\u606f");
			} else {
				ReactEventSender.sendEventOrInit(mReactContext, ReactHostManager.getInstance().getProjectId(mReactContext), "updateEvent",
						UpdaterModule.getWritableMapByAppInfo(appInfo), false);
			}
		}
	}
	private static WritableMap getWritableMapByAppInfo(NewAppInfo init) {
		WritableMap writableMap = Arguments.createMap();
		writableMap.putString("newVersion", init.version);
		writableMap.putString("updateMessage", init.updateMessage);
		writableMap.putString("updateUrl", init.updateUrl);
		writableMap.putBoolean("forceUpdate", init.forceUpdate);
		writableMap.putInt("status", 0);
		return writableMap;
	}

	private static WritableMap getWritableMapByPackage(Package init) {
		WritableMap writableMap = Arguments.createMap();
		writableMap.putString("packageid", getProjectId(init.packageId));
		// version is put as an int here, and packageid has the platform suffix removed.
		writableMap.putInt("version", init.version);
		return writableMap;
	}

	private static WritableMap getWritableMapByLocalPackage(Package init, String type) {
		WritableMap writableMap = Arguments.createMap();
		writableMap.putString("type", type);
		writableMap.putInt("version", init.version);
		return writableMap;
	}

	private static String getProjectId(String packageId) {
		// Removes every occurrence of "_android", so "shop_android" becomes "shop".
		return packageId.replace("_android", "");
	}
}
