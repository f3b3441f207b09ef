/*
 * Bridges the offline-package updater (ResWizard) to React Native JavaScript. The constructor
 * registers an observer that forwards update info, failures and throttled download progress to the
 * JS side of the current project, once initialize has set the static moduleInitComplete flag.
 * JS-callable methods report downloaded versus loaded packages and a restart "cost" for applying a
 * downloaded package. updateJSPackageWithProjectId applies the package through reloadByCost, which
 * kills affected React instances and may restart the launcher activity. Project ids and package
 * ids differ by the "_android" suffix, converted by getPackageId and getProjectId.
 */
package com.obdetro.react.modules.newupdater;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.kit.KitConstants;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.obdetro.react.init.AppInitializer;
import com.obdetro.react.init.ReactPageStack;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.SplashLauncher;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.reswizard.core.QPIOUtils;
import com.obdetro.reswizard.core.PackageUpdateObserver;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.update.NewAppInfo;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.AppLifecycleUtils;
import com.evsafen.sdk.utils.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewUpdater extends ReactContextBaseJavaModule {
    private static final String TAG = "NewUpdater";
    private static final String mAppAndJsUpdateEventName = "appAndJsUpdateEvent";
    private static final String mJsUpdateFailEventName = "jsDownloadFailEvent";
    private static final String mjsPkgHasDownNotUpdateEventName = "jsPkgHasDownNotUpdateEvent";
    private static final String mJsUpdateProgressEventName = "jsUpdateProgressEvent";
    /**
     * Static, so it is shared by every module instance. Only initialize sets it, and nothing here
     * sets it back to false, so once one instance is initialised the observers of all instances
     * forward events.
     */
    private static boolean moduleInitComplete = false;
    /**
     * Maps a package id to the next whole percent at which a progress event is sent. An absent
     * entry or 0 means the download is (re)starting.
     */
    private static Map<String,Integer> sendFlagMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * Start time of the latest download, shared by all packages and used only to log the elapsed
     * time at 100%.
     */
    private static long time = 0;
    /**
     * Codes 1000 to 1003 are the costs produced by getCost and handled by reloadByCost. Codes 4000
     * to 4003 are sent to JS as string reject codes.
     */
    public static final int NoThing = 1000;
    public static final int NeedRestartCurrentProjectJS = 1001;
    public static final int NeedRestartCurrentAndDependProjectsJS = 1002;
    public static final int NeedRestartRN = 1003;
    public static final int DependFailure = 4001;
    public static final int ProjectIdError = 4000;
    public static final int ConnotFindPackage = 4002;
    public static final int updateCostNotMatch = 4003;
    /**
     * Volatile because the download listener writes it and the update observer reads it in
     * appInfoDeleter.
     */
    public static volatile boolean appDownloading = false;

    public NewUpdater(ReactApplicationContext reactContext) {
        super(reactContext);
        // Each module instance registers its own observer with the ResWizard singleton, named
        // after the project id of this context.
        ResWizard.getInstance().addUpdateObserver(new PackageUpdateObserver() {
            @Override
            public void onPackagesChanged(Collection<Package> collection, Collection<Package> collection1, String jsonbody) {
                // Events are dropped until initialize has run, so JS never receives an
                // update that arrives before the bridge is ready.
                if (moduleInitComplete){
                    try {
                        JSONObject jsonObject = new JSONObject(jsonbody);
                        // Runs before the JSON is converted, so while an app download is flagged
                        // the event sent to JS carries no appUpdateInfo.
                        appInfoDeleter(jsonObject);
                        //json中version兼容处理
                        transformToStringVersion(jsonObject);
                        WritableMap maps = Arguments.fromJsonObject(jsonObject);
                        ReactEventSender.sendEventOrInit(getReactApplicationContext(),
                                ReactHostManager.getInstance().getProjectId(getReactApplicationContext()),mAppAndJsUpdateEventName,maps,false);
                        Logger.error(TAG,"向js发送更新信息："+jsonbody+" projectId:"+ReactHostManager.getInstance().getProjectId(getReactApplicationContext()));
                    } catch (JSONException e) {
                        Logger.error(TAG, "parse updateInfo to jsonObject", e);
                    }
                }
            }

            @Override
            public void onMessage(String s) {
                // Any message from ResWizard is treated as a failed update request. JS gets status
                // -1 on the same event name as a normal update, and the message text is not sent.
                WritableMap writableMap = Arguments.createMap();
                writableMap.putInt("status",-1);
                ReactEventSender.sendEventOrInit(getReactApplicationContext(),
                        ReactHostManager.getInstance().getProjectId(getReactApplicationContext()),mAppAndJsUpdateEventName,writableMap,false);
                Logger.error(TAG,"发送获取更新信息请求失败");
            }

            @Override
            public void onDownloadProgress(Package aPackage, long downloadedBytes, long totalBytes) {
                int percent_int = 0;
                if(aPackage != null && moduleInitComplete) {
                    // A totalBytes of 0 makes this division yield NaN or infinity.
                    double percent = (double) downloadedBytes / totalBytes;
                    // Reads the stored threshold, which starts at 0 for a package with no entry.
                    if (sendFlagMap.containsKey(aPackage.packageId)){
                        percent_int = sendFlagMap.get(aPackage.packageId);
                    }
                    // A threshold of 0 marks the first event of a download, so the start time is
                    // recorded here for the elapsed-time log.
                    if(percent_int == 0){
                        Logger.error(TAG,"向js发送下载进度");
                        Logger.error(TAG,"totalBytes:"+totalBytes);
                        time = System.currentTimeMillis();
                        Logger.error(TAG,"startTime:"+time);
                    }
                    // Sends when the current percent has reached or passed the stored threshold.
                    // The threshold starts at 0 and after each send becomes the next multiple of
                    // 5 above the current percent, so a jump such as 10% to 17% still reports.
                    int current_int = (int)(percent * 100);
                    if(current_int >= percent_int) {
                        WritableMap pkgMap = getWritablePkgMap(aPackage, percent);
                        ReactEventSender.sendEventOrInit(getReactApplicationContext(),
                                ReactHostManager.getInstance().getProjectId(getReactApplicationContext()),
                                mJsUpdateProgressEventName,
                                pkgMap,
                                false);
                        // At 100% the entry is reset to 0 so the next download of the
                        // same package reports from the start again. Otherwise the threshold is
                        // raised to the next multiple of 5, for example 20 or 22 becomes 25.
                        if(current_int < 100) {
                            //每5%发送一次,percen_int用于判断是否需要发送
                            sendFlagMap.put(aPackage.packageId,current_int - current_int % 5 + 5);
                        }else{
                            // Reached only when the percent is 100 or more. Example: totalBytes
                            // 2000 and downloadedBytes 2000 give percent 1.0, so current_int is
                            // 100.
                            long endTime = System.currentTimeMillis();
                            Logger.error(TAG,"endTime:"+endTime);
                            Logger.error(TAG,"时间差："+(endTime-time));
                            sendFlagMap.put(aPackage.packageId,0);
                        }
                    }
                }
            }

            @Override
            public void onPackageUpdated(Package aPackage, String s) {
                if(aPackage != null && moduleInitComplete) {
                    // Passes cost -1, so sendEventToJs leaves updateCost out of this event.
                    sendEventToJs(mJsUpdateFailEventName, aPackage, -1);
                    Logger.error(TAG, "向js发送加载失败的离线包信息:" + getWritablePkgMap(aPackage));
                }
            }

            @Override
            public void onPackageFailed(Package aPackage) {
                //下载完成但未加载的离线包
                if(aPackage != null && moduleInitComplete) {
                    // The package id is turned into a project id and getCost adds the suffix back.
                    // The computed cost travels with the event as updateCost unless it is
                    // negative.
                    sendEventToJs(mjsPkgHasDownNotUpdateEventName, aPackage, getCost(getProjectId(aPackage.packageId)));
                    Logger.error(TAG, "向js发送已下载未加载的离线包信息:" + getWritablePkgMap(aPackage));
                }
            }

            @Override
            public String getObserverName() {
                return "RNXNewUpdater" + ReactHostManager.getInstance().getProjectId(getReactApplicationContext())+ "_android";
            }
        });
    }

    /**
     * Works out what must restart to apply the downloaded package of projectId. A null id gives
     * -1, which callers turn into ProjectIdError. No downloaded package gives NoThing, and the
     * main project always gives NeedRestartRN. For other projects it uses the packages that
     * checkDependencies collects into updates. If any of them belongs to a page in ReactPageStack,
     * the result is NeedRestartRN. Exactly one gives NeedRestartCurrentProjectJS, and any other
     * size, including zero, gives NeedRestartCurrentAndDependProjectsJS.
     */
    private int getCost(String projectId){
        if(projectId == null){
            return -1;
        }
        String packageId = getPackageId(projectId);
        Package pkg = ResWizard.getInstance().getUpdatedPackage(packageId);
        if(pkg == null){
            return NoThing;
        }

        if(!projectId.equals(AppInitializer.mainProjectId)) {
            // Package ids of every project that currently has a page in the stack.
            Set<String> s = new HashSet<>();
            List<ReactPageStack.PageInfo> ls = ReactPageStack.getInstance().getPages();
            if(ls != null) {
                for (ReactPageStack.PageInfo item : ls) {
                    s.add(getPackageId(item.projectId));
                }
            }
            HashSet<String> updates = new HashSet<>();
            // Fills updates from the downloaded package, the loaded packages and the local
            // packages. The returned result code is not checked here.
            QPIOUtils.checkDependencies(updates,
                    pkg,
                    ResWizard.getInstance().getAllLoadedPackages(),
                    ResWizard.getInstance().getLocalPackages(), null);
            for (String update : updates) {
                if (s.contains(update)) {
                    //有原生页面依赖了该离线包
                    return NeedRestartRN;
                }
            }

            if (updates.size() == 1) {
                return NeedRestartCurrentProjectJS;
            } else {
                return NeedRestartCurrentAndDependProjectsJS;
            }
        }else{
            return NeedRestartRN;
        }
    }

    @Override
    public String getName() {
        return "RNXNewUpdater";
    }

    @Override
    public void initialize() {
        super.initialize();
        // Sets the static flag the observer callbacks test before sending anything to JS.
        moduleInitComplete = true;
    }

    @ReactMethod
    public void getCachedUpdateInfo(Promise promise){
        // An empty or null cached JSON resolves the promise with null. Otherwise versions are
        // turned into strings first, the same as for pushed update events.
        String jsonString = ResWizard.getInstance().getCurrentVersion();
        if(TextUtils.isEmpty(jsonString)){
            promise.resolve(null);
        }else {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                transformToStringVersion(jsonObject);
                WritableMap maps = Arguments.fromJsonObject(jsonObject);
                promise.resolve(maps);
                Logger.error(TAG, "js获取内存中的更新信息：" + jsonString);
            } catch (JSONException e) {
                Logger.error(TAG,"parse jsonobject error!",e);
            }
        }
    }

    @ReactMethod
    public void checkUpdate(){
            Logger.error(TAG,"js主动调用发送获取更新信息的请求");
            // The result comes back asynchronously through the observer's onPackagesChanged or
            // onMessage, not through this method.
            ResWizard.getInstance().checkForUpdates();
    }
    /**
     * js获取当前业务下载但未加载的离线包
     * @param promise
     */
    @ReactMethod
    public void checkJsOfflinePkgNotUpdate(final Promise promise){
        // The current project comes from this module's React context. It is turned into a package
        // id by adding "_android".
        String packageId  = getPackageId(ReactHostManager.getInstance().getProjectId(getReactApplicationContext()));
        Package pkg = ResWizard.getInstance().getUpdatedPackage(packageId);
        if(pkg != null){
            Logger.error(TAG,"js获取当前业务已下载但未加载的离线包：packageId:"+pkg.packageId + " version:"+pkg.version);
            promise.resolve(getWritablePkgMap(pkg));
        }else{
            // With no downloaded package, JS still gets a map for the project with version "0"
            // rather than null.
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }

    /**
     * js主动获取其他业务下载但未加载的离线包
     * @param projectId
     * @param promise
     */
    @ReactMethod
    public void checkOtherJsOfflinePkgNotUpdate(String projectId,final Promise promise){
        String packageId = getPackageId(projectId);
        Package pkg = ResWizard.getInstance().getUpdatedPackage(packageId);
        if(pkg != null){
            promise.resolve(getWritablePkgMap(pkg));
            Logger.error(TAG,"js主动获取其他业务未更新的离线包：packageid:"+pkg.packageId+"version:"+pkg.version);
        }else {
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }

    /**
     * js获取当前业务已加载的离线包信息
     * @param promise
     */
    @ReactMethod
    public void checkJsOfflinePkgHasUpdate(final Promise promise){
        String packageId  = getPackageId(ReactHostManager.getInstance().getProjectId(getReactApplicationContext()));
        // Same lookup as checkJsOfflinePkgNotUpdate, but against loaded packages instead of
        // updated ones.
        Package pkg = ResWizard.getInstance().getLoadedPackage(packageId);
        if(pkg != null){
            promise.resolve(getWritablePkgMap(pkg));
            Logger.error(TAG,"js获取当前业务已加载的离线包: packageId:"+pkg.packageId + " version:"+pkg.version);
        }else{
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }

    /**
     * js获取其他业务已加载的离线包信息
     * @param projectId
     * @param promise
     */
    @ReactMethod
    public void checkOtherJsOfflinePkgHasUpdate(String projectId, final Promise promise){
        String packageId = getPackageId(projectId);
        Package pkg = ResWizard.getInstance().getLoadedPackage(packageId);
        if(pkg != null){
            promise.resolve(getWritablePkgMap(pkg));
        }else {
            promise.resolve(getWritableNullPkgMap(packageId));
        }
    }
    /**
     * js主动调用加载离线包接口(加载当前项目的离线包)
     */
    @ReactMethod
    public void reloadJsPackage(){
        Logger.error(TAG,"js调用软重启");
        // The readiness result is only reported. The splash launch below runs whether or not the
        // package was ready.
        if(!ResWizard.getInstance().isPackageReady(getPackageId(ReactHostManager.getInstance().getProjectId(getReactApplicationContext())))){
            Logger.reportMessage("Replace qp package fail!!");
        }
        Logger.reportError(TAG,"js reload: " +ReactHostManager.getInstance().getProjectId(getReactApplicationContext()));
        SplashLauncher.launchSplash(ReactHostManager.getInstance().getProjectId(getReactApplicationContext()));
    }
    /**
     * js传入projectId,原生加载离线包
     * 失败时写入日志
     * @param projectId
     */
    @ReactMethod
    public void replaceSinglePkg(String projectId){
        String packageId = getPackageId(projectId);
        // Only the result is used here, for logging. No React instance is restarted by this
        // method.
        if(ResWizard.getInstance().isPackageReady(packageId)){
            Logger.error(TAG,"replace single package:"+packageId);
        }else{
            UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveRnxMessage("Replace qp package fail: packageid:"+packageId);
        }
    }

    @ReactMethod
    public void updateAppImmediatelyWithDownloadUrl(String downloadUrl,boolean isForceUpdate,Callback callback){
        // The callback is invoked straight away, not when the download finishes. appDownloading
        // stays true until the listener's onFinish runs, whatever the status.
        NewAppInfo appInfo = new NewAppInfo();
        appInfo.forceUpdate = isForceUpdate;
        appInfo.updateUrl = downloadUrl;
        UpdateUtil updateUtil = new UpdateUtil(getCurrentActivity(),appInfo);
        appDownloading = true;
        updateUtil.downloadUpdateWithListener(downloadUrl, new UpdateUtil.ProgressListener() {
            @Override
            public void onStart() {
                appDownloading = true;
            }

            @Override
            public void onProgress(int progress) {
                appDownloading = true;
            }

            @Override
            public void onFinish(int status) {
                appDownloading = false;
            }
        });
        callback.invoke();
    }

    @ReactMethod
    public void getAllPackageVersion(Promise promise) {
        WritableArray writableArray = Arguments.createArray();
        // Local packages are added first and labelled with isDownload true, then loaded packages.
        // A package in both maps appears twice.
        assembleAllPkg(writableArray, ResWizard.getInstance().getLocalPackages(), true);
        assembleAllPkg(writableArray, ResWizard.getInstance().getAllLoadedPackages(),false);
        promise.resolve(writableArray);
    }

    @ReactMethod
    public void checkUpdatePackageCostWithProjectId(final String projectId,final Promise promise){
        // Rejects with ConnotFindPackage unless the project has an entry among the local packages.
        // A null map counts as no entry.
        Map<String, Package> updated = ResWizard.getInstance().getLocalPackages();
        if(updated == null){
            promise.reject(ConnotFindPackage+"", "not downloaded pkg");
            return;
        }else if(updated.get(getPackageId(projectId)) == null){
            promise.reject(ConnotFindPackage+"", "not downloaded pkg");
            return;
        }
        int cost = getCost(projectId);
        // Only a null projectId makes getCost negative, which is reported as ProjectIdError.
        if(cost < 0){
            promise.reject(ProjectIdError+"", "ProjectIdError");
        }else{
            promise.resolve(cost);
        }
    }

    @ReactMethod
    public void updateJSPackageWithProjectId(String projectId, int expectCost, final Promise promise){
        Map<String, Package> updated = ResWizard.getInstance().getLocalPackages();
        if(updated == null){
            promise.reject(ConnotFindPackage+"", "not downloaded pkg");
            return;
        }else if(updated.get(getPackageId(projectId)) == null){
            promise.reject(ConnotFindPackage+"", "not downloaded pkg");
            return;
        }

        // The cost is recomputed rather than trusted from JS. If state changed after
        // checkUpdatePackageCostWithProjectId, for example expectCost 1001 against a new 1003, the
        // call rejects with updateCostNotMatch.
        int cost = getCost(projectId);
        if(cost < 0){
            promise.reject(ProjectIdError+"", "ProjectIdError");
        }else if(cost != expectCost){
            promise.reject(updateCostNotMatch+"", "updateCostNotMatch");
        }else{
            if(reloadByCost(projectId, cost)){
                promise.resolve("succ");
            }else{
                promise.reject(ConnotFindPackage+"", "ConnotFindPackage");
            }
        }
    }

    /**
     * Builds the set of package ids to reload from the cost, kills the React initers of matching
     * active instances, and calls isPackageReady for each selected downloaded package.
     * NeedRestartRN also restarts the launcher activity. It returns false for an unknown cost, a
     * failed dependency check or a missing launcher class.
     */
    private boolean reloadByCost(String projectId, int needRestartProject){
        Set<String> packages = new HashSet<>();
        Map<String,Package> updated = ResWizard.getInstance().getLocalPackages();
        switch(needRestartProject) {
            // Leaves the set empty, so nothing is killed or readied and the method returns true.
            case NoThing:
                //什么都不用做
                break;
            case NeedRestartCurrentProjectJS:
                packages.add(getPackageId(projectId));
                break;
            case NeedRestartCurrentAndDependProjectsJS:
                // Collects the current package and the packages that depend on it into packages. A
                // non-zero code stops here before any instance is killed.
                int resultCode = QPIOUtils.checkDependencies(packages,ResWizard.getInstance().getUpdatedPackage(getPackageId(projectId)), ResWizard.getInstance().getAllLoadedPackages(), updated,null).code;
                if(resultCode!=0) {//无法加载 但提示区分
                    Logger.error(TAG, "NeedRestartCurrentAndDependProjectsJS may be has concurrent problem");
                    return false;
                }
                break;
            case NeedRestartRN:
                //加载所有JS项目的离线包
                Map<String,Package> loadPackage = ResWizard.getInstance().getAllLoadedPackages();
                // Every loaded package is selected, so every active instance with a loaded package
                // is killed.
                packages.addAll(loadPackage.keySet());
                break;
            default://1000~1003之外，为无法识别的错误
                Logger.error(TAG,"No cost " + needRestartProject);
                return false;
        }

        Collection<ReactInstanceManager> managers = ReactHostManager.getInstance().getActiveManagers();
        // Instances are matched through their project id turned into a package id. An instance
        // with no initer is only logged.
        for(ReactInstanceManager manager : managers) {
            if (packages.contains(getPackageId(ReactHostManager.getInstance().getProjectId(manager)))) {
                ReactIniter ri = ReactHostManager.getInstance().getIniter(ReactHostManager.getInstance().getProjectId(manager));
                if (ri != null) {
                    Logger.reportError(TAG,"reloadByCost kill:" + ReactHostManager.getInstance().getProjectId(manager) + " cost:"+needRestartProject);

                    // The kill itself happens in whoever listens for EVENT_KILL_INITER on the bus.
                    RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_KILL_INITER,ri));
                } else {
                    Logger.error(TAG, "mark error " + ReactHostManager.getInstance().getProjectId(manager));
                }
            }
        }

        // Iterates over a copy of the key set, so the loop is unaffected if the local map changes
        // while isPackageReady runs. The readiness results are ignored.
        Set<String> updates = new HashSet<>(updated.keySet());
        for(String str : updates) {
            if (packages.contains(str)) {
                ResWizard.getInstance().isPackageReady(str);
            }
        }

        if(needRestartProject == NeedRestartRN) {
            String name = null;
            Class<?> clazz = null;
            try {
                name = AppLifecycleUtils.getLauncherActivityName();
                // Resolved before refreshUpdates, so a missing class returns false without
                // refreshing. By then the instances above have already been sent kill events.
                clazz = Class.forName(name);
            } catch (ClassNotFoundException e) {
                Logger.error(TAG,"Cannot find splash activity",e);
                return false;
            }

            ResWizard.getInstance().refreshUpdates();

            final Class<?> finalClazz = clazz;
            // The restart is deferred to the app's next foreground. A splash activity on top is
            // finished first. The launcher is then started in a cleared new task, with an extra
            // telling it to ignore its task-root check.
            AppStateUtil.addCallback(new AppStateUtil.AppStateCallback() {
                @Override
                public boolean onForeground() {
                    Activity act = ActivityStackUtil.getTopActivity();
                    if(act instanceof BaseSplashActivity){
                        ActivityStackUtil.getTopActivity().finish();
                    }
                    Intent i = new Intent(ApplicationUtil.getApplication(), finalClazz);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("intent_ignore_is_task_root", true);
                    ApplicationUtil.getApplication().startActivity(i);
                    return true;
                }

                @Override
                public boolean onBackground() {
                    return false;
                }
            },true);
        }
        return true;
    }

    /**
     * The type label depends on both the map and the flag. isLoaded 0 gives "downloaded" for local
     * packages and "ready" for loaded ones, and any other isLoaded gives "running". Null maps and
     * null entries are skipped.
     */
    private void assembleAllPkg(WritableArray writableArray, Map<String,Package> pkgMap, boolean isDownload){
        if(writableArray != null && pkgMap != null){
            Iterator<Map.Entry<String, Package>> iterator = pkgMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Package> entry = iterator.next();
                Package pkg = entry.getValue();
                if(pkg != null) {
                    WritableMap pkgMap1 = Arguments.createMap();
                    pkgMap1.putString("projectId",getProjectId(pkg.packageId));
                    pkgMap1.putInt("version",pkg.version);
                    pkgMap1.putString("type", pkg.isLoaded == 0 ? (isDownload ? "downloaded" : "ready") : "running");
                    writableArray.pushMap(pkgMap1);
                }
            }
        }
    }
    /**
     * 根据不同情况发送不同事件
     * @param event
     * @param eventPackage
     */
    public void sendEventToJs(String event,Package eventPackage,int cost){
        WritableMap map = getWritablePkgMap(eventPackage);
        // A negative cost leaves updateCost out, so JS can tell failure events from events that
        // carry a cost.
        if(cost >= 0){
            map.putInt("updateCost", cost);
        }
        //发送消息到js
        ReactEventSender.sendEventOrInit(getReactApplicationContext(),
                ReactHostManager.getInstance().getProjectId(getReactApplicationContext()),
                event,
                map,false);
    }

    /**
     * 返回离线包的projectId与version
     */
    private static WritableMap getWritablePkgMap(Package eventPackage) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("projectId", getProjectId(eventPackage.packageId));
        // Versions go to JS as strings here, matching transformToStringVersion, while
        // assembleAllPkg sends them as ints.
        writableMap.putString("version", String.valueOf(eventPackage.version));
        return writableMap;
    }

    /**
     * 返回离线包的projectId与下载进度
     */
    private static WritableMap getWritablePkgMap(Package eventPackage , double percent) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("projectId", getProjectId(eventPackage.packageId));
        // The fraction runs from 0.0 to 1.0, not a 0 to 100 value.
        writableMap.putDouble("percent",percent);
        return writableMap;
    }

    private static WritableMap getWritableNullPkgMap(String packageId){
        WritableMap maps = Arguments.createMap();
        maps.putString("projectId", getProjectId(packageId));
        // Version "0" stands for no package in the checkJs... methods.
        maps.putString("version","0");
        return maps;
    }

    private static String getProjectId(String packageId) {
        // Removes every occurrence of "_android", not only the suffix. For example, "abc_android"
        // becomes "abc".
        return packageId.replace("_android","");
    }

    private static String getPackageId(String projectId){
        // Inverse of getProjectId for ids that do not themselves contain "_android". For example,
        // "abc" becomes "abc_android".
        return projectId + "_android";
    }

    /**
     * Changes each version in data.packageUpdateInfo into its string form in place, for example 12
     * becomes "12". If "data" or the array is missing, getJSONObject or getJSONArray throws. The
     * exception is caught and logged, and entries already converted stay converted.
     */
    private void transformToStringVersion(JSONObject jsonObject){
        if(jsonObject != null) {
            try {
                JSONObject object = jsonObject.getJSONObject("data");
                if (object != null) {
                    JSONArray array = object.getJSONArray("packageUpdateInfo");
                    if (array != null) {
                        int len = array.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject info = array.getJSONObject(i);
                            if (info.has("version")) {
                                Object oldVersion = info.remove("version");
                                info.put("version", String.valueOf(oldVersion));
                            }
                        }
                    }
                }
            } catch (JSONException ex) {
                Logger.error("NewUpdater", "Error while parse update json", ex);
            }
        }
    }

    private void appInfoDeleter(JSONObject jsonObject){
        // Without an app download in progress, the update info passes through unchanged.
        if(!appDownloading){
            return;
        }
        try {
            JSONObject object = jsonObject.getJSONObject("data");
            if (object != null) {
                object.remove("appUpdateInfo");
            }
        } catch (Exception e) {
            // Any failure, such as a missing "data" object, is reported and leaves the JSON as it
            // was.
            Logger.reportError(TAG, ThrowableStringifier.stringify(e));
        }
    }
}
