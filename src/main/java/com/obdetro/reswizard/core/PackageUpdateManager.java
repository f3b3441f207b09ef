/*
 * Runs the update cycle for offline resource packages. It posts the installed package list to the
 * configured endpoint, picks which returned packages need downloading, fetches a patch or a full
 * file, and verifies the result. Each file then moves through /QPDownloading, /Downloaded and
 * /Prepared before it is registered in its final location. A singleton holds three maps keyed by
 * package id (downloaded, prepared, failed) and an AtomicInteger that counts outstanding downloads
 * and also acts as the request lock. Network and download callbacks hand their work to
 * QPIOUtils.post2 before they touch that state, and observers are told of each stage and vote on
 * every replacement.
 */
package com.obdetro.reswizard.core;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obdetro.reswizard.core.model.DepPackage;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.core.model.Resource;
import com.obdetro.reswizard.core.model.UpdateInfo;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.network.FileDownloader;
import com.evsafen.sdk.tool.FirstLaunch;
import com.evsafen.sdk.uelog.MonitorUtils;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.AppLifecycleUtils;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.Md5Util;
import com.evsafen.sdk.utils.ObjectMapperHolder;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class PackageUpdateManager {
    /**
     * Must run before scheduleRequest or addObserver, because both use the observers list. The
     * caller's list is kept by reference. When it is empty, the default observer is added to it
     * first, so every later loop over observers has at least one member.
     */
    void init(Context context, List<PackageUpdateObserver> observers, boolean debugMode) {
        ensureDefaultObserver(observers);
        this.observers = observers;
        this.debugMode = debugMode;
    }

    /**
     * Id and version pair that becomes one entry of the request body's packageList. The Jackson
     * mapper writes its public final fields.
     */
    public static class BasePackage {
        public final String packageId;
        public final int version;

        public BasePackage(String packageId, int version) {
            this.packageId = packageId;
            this.version = version;
        }
    }

    private List<PackageUpdateObserver> observers;
    /**
     * Starts true, so scheduleRequest does nothing until init passes false.
     */
    private boolean debugMode = true;
    public static final String TAG = "PkgUpdateManager";
    /**
     * Counts downloads still outstanding in the current round and doubles as the request lock. Its
     * initial value of 1 makes requestUpdateInfo refuse to run until resetPendingDownloads sets it
     * to 0.
     */
    private AtomicInteger pendingDownloads = new AtomicInteger(1);
    /**
     * Last response whose status was 0. replacePackage removes installed ids from its
     * packageUpdateInfo list, and buildUpdateInfoJson serializes it.
     */
    private volatile UpdateInfo updateInfo;
    /**
     * Packages that ran out of attempts or were failed through a dependency, keyed by id. Cleared
     * at the start of each download round.
     */
    private Map<String, Package> failedPackages = new HashMap<>();
    /**
     * Verified files in /Downloaded that wait until their dependencies can be satisfied.
     * scanDownloadedDir refills it from disk when it is empty.
     */
    private final Map<String, Package> downloadedPackages = new HashMap<>();
    /**
     * Packages whose files sit in /Prepared. applyPrepared, replaceSinglePackage or replaceAll may
     * install them.
     */
    private final Map<String, Package> preparedPackages = new HashMap<>();

    private PackageUpdateManager() {
    }

    private static volatile PackageUpdateManager instance;

    /**
     * Double-checked locking. The volatile field lets the second null check inside the lock see a
     * fully built instance, so only one manager is created.
     */
    static PackageUpdateManager getInstance() {
        if (instance == null) {
            synchronized (PackageUpdateManager.class) {
                if (instance == null) {
                    instance = new PackageUpdateManager();
                }
            }
        }
        return instance;
    }

    void scheduleRequest() {
        // Only outside debug mode does this queue an update request.
        if (!debugMode) {
            QPIOUtils.post2(requestTask);
        }
    }

    /**
     * Releases the request lock. Without this call the initial value of 1 blocks every request.
     */
    void resetPendingDownloads() {
        pendingDownloads.set(0);
    }

    /**
     * Called from a finally block after every request, so the counter leaves the locked value 1 in
     * every outcome. A null response, a non-zero status or an empty package list resets it to 0.
     * Otherwise it becomes the number of packages to download.
     */
    private void handleUpdateInfo(UpdateInfo updateInfo) {
        if (updateInfo == null) {
            pendingDownloads.set(0);
            QpLogger.logError(TAG, "Get error update response: info is null");
        } else if (updateInfo.status != 0) {
            StringBuilder builder = new StringBuilder("sendUpdateRequest()");
            builder.append("Wrong update request. Status: ").append(updateInfo.status)
                    .append(" msg: ").append(updateInfo.msg);
            pendingDownloads.set(0);
            QpLogger.logInfo(TAG, builder.toString());
        } else {
            // App update data is passed on whenever data is present, before any package work.
            if (updateInfo.data != null) {
                UpdateUtil.startNativeUpdate(updateInfo.data.appUpdateInfo);
            }
            // Stored before building the JSON, because buildUpdateInfoJson reads this field.
            this.updateInfo = updateInfo;
            final String json = buildUpdateInfoJson();

            final ResWizard env = ResWizard.INSTANCE;
            // With no package list, observers get the installed packages as the unchanged set and
            // an empty download list.
            if (updateInfo.data == null || updateInfo.data.packageUpdateInfo == null ||
                    updateInfo.data.packageUpdateInfo.isEmpty()) {
                for (PackageUpdateObserver observer : observers) {
                    observer.onPackagesChanged(env.packages.values(), new ArrayList<Package>(0), json);
                }
                StringBuilder builder = new StringBuilder("sendUpdateRequest()");
                builder.append("Get update info without data");
                pendingDownloads.set(0);
                QpLogger.logInfo(TAG, builder.toString());
            } else {
                // Reloads /Downloaded from disk first, so files left from an earlier run count as
                // local copies.
                scanDownloadedDir();
                // Later puts win: a downloaded copy overrides a prepared one, which overrides the
                // installed one. filterNeedDownload therefore compares against the newest local
                // copy. Example: installed v3, prepared v4 and remote v4 means no download.
                Map<String, Package> pkgMap = new HashMap<>(env.packages);
                pkgMap.putAll(preparedPackages);
                pkgMap.putAll(downloadedPackages);
                final List<Package> packageUpdateInfo = filterNeedDownload(pkgMap, updateInfo.data
                        .packageUpdateInfo);
                // Packages the server returned that need no download. filterNeedDownload returns
                // the same remote objects, so removeAll drops exactly the ones being fetched.
                final List<Package> independentPackages = new ArrayList<>();
                independentPackages.addAll(updateInfo.data.packageUpdateInfo);
                independentPackages.removeAll(packageUpdateInfo);
                for (PackageUpdateObserver observer : observers) {
                    observer.onPackagesChanged(independentPackages, packageUpdateInfo, json);
                }
                failedPackages.clear();
                // Set before any download starts, so each later success or give-up decrement moves
                // it toward 0. An empty list sets it straight to 0 and unlocks requests.
                pendingDownloads.set(packageUpdateInfo.size());
                StringBuilder builder = new StringBuilder("needDownloadPackages[ ");
                for (Package update : packageUpdateInfo) {
                    // A package with a patchUrl is tried as a patch first. Every retry after a
                    // failure falls back to the full url.
                    boolean patched = update.patchUrl != null;
                    downloadPackage(update, patched);
                    builder.append(update.packageId).append(": ")
                            .append(update.version).append(", ");
                }
                QpLogger.logDebug(TAG, builder.append("]").toString());
            }
        }
    }

    /**
     * Each attempt increments tryTimes on the shared Package object, so patch and full attempts
     * share one budget. Counted from a tryTimes of 0, three downloads are tried. The fourth call
     * counts the package as done for the round and starts failure propagation.
     */
    private void downloadPackage(final Package toDownload, final boolean preferPatch) {
        if (toDownload.tryTimes >= 3) {
            // current package has retried 3 times
            pendingDownloads.decrementAndGet();
            propagateFailure(toDownload, "has been retried 3 times");
        } else {
            toDownload.tryTimes++;
            QpLogger.logDebug(TAG, "start download :" + toDownload.packageId);
            final String packageId = toDownload.packageId;
            final String url = preferPatch ? toDownload.patchUrl : toDownload.url;
            // Downloads land in /QPDownloading, which keeps partial files apart from verified
            // ones.
            final File downloadFile = QPIOUtils.getPackageFile(toDownload, "/QPDownloading");
            FileDownloader.getInstance().download(url, downloadFile, new FileDownloader
                    .DownloadListener() {

                @Override
                public void onProgress(final long totalRead, final long contentLength) {
                    QPIOUtils.post2(new Runnable() {
                        @Override
                        public void run() {
                            for (PackageUpdateObserver observer : observers) {
                                observer.onDownloadProgress(toDownload, totalRead, contentLength);
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(File file) {
                    QPIOUtils.post2(new Runnable() {
                        @Override
                        public void run() {
                            // The counter drops only when the file verified. On failure,
                            // onDownloaded has already queued a retry, which keeps this package
                            // counted.
                            if (onDownloaded(downloadFile, toDownload, preferPatch)) {
                                pendingDownloads.decrementAndGet();
                                // Each success tries to promote every waiting download, because
                                // this package may be the missing dependency of another one.
                                Set<String> changed = prepareDownloaded(toDownload);
                                if (!changed.isEmpty()) {
                                    applyPrepared(changed);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(int errCode, String errMsg, @Nullable Exception e) {
                    // No decrement here. The retry either succeeds or eventually reaches the
                    // attempt limit, which decrements.
                    final String msg = String.format("Download Fail. URL=%s projectID=%s " +
                                    "errCode=%s errMes=%s", url, packageId,
                            errCode, errMsg);
                    retryDownload(toDownload, preferPatch, msg);
                }
            }, true);
        }

    }

    /**
     * Returns true only when the file verified, was renamed into /Downloaded and was recorded.
     * Every false path has already deleted its bad file and queued a retry against the full url.
     */
    private boolean onDownloaded(File file, Package downloadPackage, boolean usePatch) {
        QpLogger.logDebug(TAG, "toDownloaded " + downloadPackage.packageId + " usePatch: " + usePatch);
        File newFile = file;
        if (usePatch) {
            boolean noMatch = false;
            // A patch needs the installed package as its base. Without one, the patch is deleted
            // and the full file is fetched instead.
            Package oldPkg = ResWizard.getInstance().packages.get(downloadPackage.packageId);
            if (oldPkg == null) {
                noMatch = true;
                QpLogger.logInfo(TAG, "oldPkg doesn't exist");
            }
            if (noMatch) {
                MonitorCore.deleteFile(file, String.format("Delete patch file %s fail(usePatch)",
                        file.getName()));
                retryDownload(downloadPackage, false, "md5 check fail");
                return false;
            }
            File baseFile = QPIOUtils.getPackageFile(oldPkg, "");
            File patchedFile = QPIOUtils.getPackageFile(downloadPackage, "/PatchDownloading");
            // Builds the patched file in /PatchDownloading from the installed file and the patch.
            // The code treats an empty or null returned string as success and anything else as an
            // error text.
            String out = NativeUtils.patchPackage
                    (
                            baseFile.getAbsolutePath(),
                            patchedFile.getAbsolutePath(),
                            file.getAbsolutePath()
                    );
            if (!(TextUtils.isEmpty(out))) {
                // The failure message records the name, size and MD5 of both inputs, using 0 and -
                // for a file that does not exist.
                retryDownload(downloadPackage, false,
                        String.format("patchPackage() fail. result=%s" +
                                        " basefile:%s %s %s" +
                                        " patchfile:%s %s %s",
                                out, baseFile.getName(), baseFile.isFile() ? baseFile.length() : 0L,
                                baseFile.isFile() ? Md5Util.md5File(baseFile) : "-",
                                file.getName(), file.isFile() ? file.length() : 0L,
                                file.isFile() ? Md5Util.md5File(file) : "-"
                        ));
                MonitorCore.deleteFile(file, String.format("Delete patch file %s fail(usePatch)",
                        file.getName()));
                MonitorCore.deleteFile(patchedFile, String.format("Delete new file %s fail" +
                        "(usePatch)", patchedFile.getName()));
                return false;
            } else {
                MonitorCore.deleteFile(file,
                        String.format("Delete success patch file %s fail(usePatch)", file.getName()));
                // From here on, the patched output, not the patch, is the file that gets verified
                // and moved.
                newFile = patchedFile;
            }
        } else {
            MonitorUtils.warning("localpackage", "localpackage_download_fullurl", "下载了全量离线包");
        }

        // 2 checks the patched package, 3 the full package
        if (QPIOUtils.checkFileMd5(newFile, usePatch ? 2 : 3)) {
            // Only a file that passed the MD5 check is moved into /Downloaded.
            File newPackageFile = QPIOUtils.getPackageFile(downloadPackage, "/Downloaded");

            // renameTo reports failure by returning false rather than throwing. That case is
            // handled like a corrupt file: delete it and retry in full.
            if (!newFile.renameTo(newPackageFile)) {
                MonitorCore.deleteFile(newFile,
                        String.format("Delete file %s fail(usePatch)", newFile.getName()));
                retryDownload(downloadPackage, false, String.format("Rename fail %s=>%s " +
                                "packageID=%s", newFile.getName(), newPackageFile.getName(),
                        downloadPackage.packageId));
                return false;
            }
            QpLogger.logInfo(TAG, String.format("ReName new package success usePatch=%s",
                    usePatch));
            // Recorded before parsing, so a package whose file cannot be reloaded still waits in
            // /Downloaded with the server's metadata.
            downloadedPackages.put(downloadPackage.packageId, downloadPackage);
            // The dependency list is taken from the file itself when it has one. Otherwise the
            // list already on the package stays.
            Package loadedPackage = QPIOUtils.loadPackageFile(newPackageFile, null, newPackageFile
                    .getAbsolutePath());
            if (loadedPackage != null && loadedPackage.depPackages != null) {
                downloadPackage.depPackages = loadedPackage.depPackages;
            }
            for (PackageUpdateObserver observer : observers) {
                observer.onPackageLoaded(downloadPackage);
            }
            return true;
        } else {
            MonitorCore.deleteFile(newFile, String.format("Delete file %s fail(usePatch)",
                    newFile.getName()));
            retryDownload(downloadPackage, false, "md5 check fail");
            return false;
        }
    }

    /**
     * Moves into /Prepared every downloaded package whose dependency chain can be met from
     * installed, prepared or other downloaded packages, and returns the ids moved.
     * checkDependencies gets a copy of the accumulated set, so a failing package's partial
     * additions are discarded and only a zero code merges them.
     */
    private Set<String> prepareDownloaded(Package toPrepare) {
        Map<String, Package> existingPackages = new HashMap<>(ResWizard.getInstance().packages);
        existingPackages.putAll(preparedPackages);
        Set<String> checked = new HashSet<>();
        for (Map.Entry<String, Package> downloaded : downloadedPackages.entrySet()) {
            Set<String> cachedChecked = new HashSet<>(checked);
            QPIOUtils.CheckResult result = QPIOUtils.checkDependencies(cachedChecked, downloaded.getValue(),
                    existingPackages, downloadedPackages, null);
            if (result.code == 0) {
                // continue with new collected packages
                checked.addAll(cachedChecked);
            } else {
                // mark current package as failed
                if (toPrepare.packageId.equals(downloaded.getKey())) {
                    // Only the package just downloaded can trigger propagation, and only when the
                    // dependency that blocked it is already in failedPackages.
                    if (failedPackages.containsKey(result.dependencyId)) {
                        propagateFailure(failedPackages.get(result.dependencyId), "dependencies " +
                                "error: " + result.dependencyId);
                    }
                }
            }
        }
        Set<String> changed = new HashSet<>();
        for (String packageId : checked) {
            Package pkg = downloadedPackages.get(packageId);
            File preFile = QPIOUtils.getPackageFile(pkg, "/Downloaded");
            File prepareFile = QPIOUtils.getPackageFile(pkg, "/Prepared");
            // A failed rename leaves the package in downloadedPackages, so the next successful
            // download attempts the move again.
            if (preFile.renameTo(prepareFile)) {
                preparedPackages.put(packageId, downloadedPackages.remove(packageId));
                changed.add(packageId);
                for (PackageUpdateObserver observer : observers) {
                    observer.onPackageReady(pkg);
                }
            } else {
                QpLogger.logInfo(TAG, "rename fail :" + preFile.getAbsolutePath() + " -> " +
                        prepareFile.getAbsolutePath());
            }
        }
        QpLogger.logDebug(TAG, "downloadedToPrepared " + changed);
        return changed;
    }

    /**
     * Installs prepared packages whose whole dependency chain is approved. Every observer is asked
     * even after one refuses, and approval also needs ResWizard prepareOnStart. Otherwise code 5
     * marks the package refused. A refused package is reported failed but stays prepared for
     * replaceSinglePackage or replaceAll.
     */
    private void applyPrepared(Set<String> changed) {
        Set<String> packagesToUpdate = new HashSet<>();
        for (final Package pkg : preparedPackages.values()) {
            Set<String> newPackages = new HashSet<>(packagesToUpdate);
            // As in prepareDownloaded, a copy of the approved set is passed in, so a chain that
            // fails partway adds none of its members.
            QPIOUtils.CheckResult result = QPIOUtils.checkDependencies(newPackages, pkg, ResWizard.getInstance().packages, preparedPackages, new QPIOUtils.PackageChecker() {
                @Override
                public QPIOUtils.CheckResult check(Package newPkg) {
                    boolean agree = true;
                    for (PackageUpdateObserver observer : observers) {
                        boolean oneAgree = observer.shouldReplacePackage(newPkg, ResWizard.getInstance().packages.get(newPkg.packageId));
                        QpLogger.logDebug(TAG, String.format("UpdateObserver %s agree to update %s ? %s", observer.getObserverName(), newPkg.packageId, oneAgree));
                        agree = agree && oneAgree;
                    }
                    String msg;
                    int code;
                    if (agree && ResWizard.getInstance().prepareOnStart) {
                        msg = "ok";
                        code = 0;
                    } else {
                        msg = "user forbid update";
                        code = 5;
                    }
                    return new QPIOUtils.CheckResult(pkg.packageId, null, code, msg);
                }
            });
            if (result.code == 0) {
                packagesToUpdate.addAll(newPackages);
            }
        }
        QpLogger.logDebug(TAG, "can replace : " + packagesToUpdate);
        // Only packages promoted in this round are reported failed. Older prepared packages that
        // are refused again stay silent.
        for (String packageId : changed) {
            if (!packagesToUpdate.contains(packageId)) {
                for (PackageUpdateObserver observer : observers) {
                    observer.onPackageFailed(preparedPackages.get(packageId));
                }
            }
        }
        // Installs run after all checks, so removing entries from preparedPackages does not
        // disturb the loop above.
        for (String update : packagesToUpdate) {
            replacePackage(preparedPackages.get(update));
        }
    }

    /**
     * Moves the prepared file over the installed location, loads it with its resources and
     * registers it. If the rename fails, nothing changes and false is returned.
     */
    private boolean replacePackage(Package depPackage) {
        File preFile = QPIOUtils.getPackageFile(depPackage, "/Prepared");
        File newFile = QPIOUtils.getPackageFile(depPackage, "");
        if (preFile.renameTo(newFile)) {
            // replace success, do some clean works
            HashMap<String, Resource> resources = new HashMap<>();
            Package newDependencyPackage = QPIOUtils.loadPackageFile(newFile, resources, newFile
                    .getAbsolutePath());
            newDependencyPackage.isSecurity = 1;
            QPIOUtils.registerPackage(newDependencyPackage, resources, true);
            preparedPackages.remove(depPackage.packageId);
            for (PackageUpdateObserver observer : observers) {
                observer.onPackageInstalling(newDependencyPackage);
            }
            QpLogger.logDebug(TAG, " load success " + depPackage.packageId);
            if (updateInfo != null && updateInfo.data != null && updateInfo.data
                    .packageUpdateInfo != null) {
                // Removes the installed id from the stored response, so later buildUpdateInfoJson
                // output no longer lists it as offered.
                Iterator<Package> iterator = updateInfo.data.packageUpdateInfo.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().packageId.equals(newDependencyPackage.packageId)) {
                        iterator.remove();
                    }
                }
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Marks the package failed, then, wave by wave, marks the downloaded packages that depend on a
     * failed id. A dependent joins the next wave only when the installed copy of that dependency
     * is missing or below minVersion and the failed copy would have met minVersion. Example: A
     * needs B at least 5, installed B is v4 and failed B is v5, so A fails. With installed B at
     * v5, A is kept.
     */
    private void propagateFailure(final Package downloadPackage, final String msg) {
        // Snapshot of the downloaded packages, so the waves check a fixed candidate set.
        Map<String, Package> candidates = new HashMap<>(downloadedPackages);
        Map<String, Package> failPackages = new HashMap<>();
        failPackages.put(downloadPackage.packageId, downloadPackage);
        // Earlier failures go back into the first wave so their dependents are checked too.
        // markDependentsFailed skips ids already recorded.
        failPackages.putAll(failedPackages);
        while (!failPackages.isEmpty()) {
            markDependentsFailed(failPackages, candidates, downloadPackage, msg);
            Map<String, Package> newFails = new HashMap<>();
            for (Package pkg : candidates.values()) {
                if (!failedPackages.containsKey(pkg.packageId) && pkg.depPackages != null) {
                    for (DepPackage dp : pkg.depPackages) {
                        if (failPackages.containsKey(dp.projectId)) {
                            // confirm that we have an older version before mark them fail
                            Package prepared = ResWizard.getInstance().packages.get(dp.projectId);
                            if (prepared == null || prepared.version < dp.minVersion) {
                                Package failedPackage = failedPackages.get(dp.projectId);
                                if (failedPackage != null && failedPackage.version >= dp
                                        .minVersion) {
                                    newFails.put(pkg.packageId, pkg);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The loop ends when a wave finds no new dependent.
            failPackages = newFails;
        }
    }

    /**
     * Records each new failure. onPackageUpdated with the message goes only to the package that
     * started the chain, and onPackageRemoved goes to any failed package that had a downloaded
     * file.
     */
    private void markDependentsFailed(Map<String, Package> failPackages, Map<String, Package> candidates, Package downloadPackage, String msg) {
        for (Map.Entry<String, Package> entry : failPackages.entrySet()) {
            if (!failedPackages.containsKey(entry.getKey())) {
                failedPackages.put(entry.getKey(), entry.getValue());
                if (entry.getKey().equals(downloadPackage.packageId)) {
                    for (PackageUpdateObserver observer : observers) {
                        observer.onPackageUpdated(downloadPackage, msg);
                    }
                }
                Package downloaded = candidates.get(entry.getKey());
                if (downloaded != null && observers != null) {
                    QpLogger.logDebug(TAG, "downloaded fail: " + entry.getKey());
                    for (PackageUpdateObserver observer : observers) {
                        observer.onPackageRemoved(downloaded);
                    }
                }

            }
        }
    }

    /**
     * Posts the retry instead of calling it directly, so it starts after the current callback
     * returns. The attempt count is checked and raised in downloadPackage.
     */
    private void retryDownload(Package downloadPackage, boolean usePatch, String msg) {
        QpLogger.logInfo(TAG, "retry download " + downloadPackage.packageId + " msg : " + msg);
        final Package pkg = downloadPackage;
        QPIOUtils.post2(new Runnable() {
            @Override
            public void run() {
                downloadPackage(pkg, usePatch);
            }
        });

    }

    private Runnable requestTask = new Runnable() {
        @Override
        public void run() {
            requestUpdateInfo();
        }
    };

    //联网检查更新
    private void requestUpdateInfo() {
        // Takes the lock by moving the counter from 0 to 1. Any other value means a round is still
        // in flight, and this request is dropped rather than queued.
        if (!pendingDownloads.compareAndSet(0, 1)) {
            QpLogger.logDebug(TAG, "Request Fail! last request not finish :" + pendingDownloads
                    .get());
            return;
        }
        QpLogger.logDebug(TAG, "start request update info");
        final ResWizard env = ResWizard.INSTANCE;
        final Collection<Package> packages = env.packages.values();
        // The same JSONObject is reused for the outcome report, so the start parameters are sent
        // along with the result.
        final JSONObject requestEvent = reportUpdateRequest(new JSONObject(), "start", packages, null);

        // The body carries type 0, the app id, secret and channel, and the cid and uid keys from
        // ResWizard.
        String data = buildRequestBody(packages, 0, env.appId, env.appSecret, env.channel, env.cidKey, env.uidKey);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), data);
        Request request = new Request.Builder()
                .url(env.environment)
                .post(body)
                .build();
        QpLogger.logDebug(TAG, "request param: " + data);
        OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                QPIOUtils.post2(new Runnable() {
                    @Override
                    public void run() {
                        // info stays null, so the finally call resets the counter to 0 even if an
                        // observer throws.
                        UpdateInfo info = null;
                        try {
                            for (PackageUpdateObserver observer : observers) {
                                observer.onMessage(e.getMessage());
                            }
                            QpLogger.logError(TAG, "IOException: " + e.getMessage());
                            reportUpdateRequest(requestEvent, "failure", null, null);
                        } finally {
                            handleUpdateInfo(info);
                        }
                    }
                });

            }

            @Override
            public void onResponse(Call call, final Response response) {
                QPIOUtils.post2(new Runnable() {
                    @Override
                    public void run() {
                        UpdateInfo info = null;
                        try {
                            if (response.isSuccessful()) {
                                String responseString = response.body().string();
                                QpLogger.logDebug(TAG, "response info: " + responseString);
                                // The body is read once into a string and closed before parsing.
                                response.body().close();
                                info = ObjectMapperHolder.getMapper().readValue(responseString, UpdateInfo.class);
                                reportUpdateRequest(requestEvent, "success", null, info);
                            } else {
                                for (PackageUpdateObserver observer : observers) {
                                    observer.onMessage("Response return wrong code: " + response.code());
                                }
                                String msg = "Wrong http response code: " + response.code();
                                QpLogger.logError(TAG, msg);
                                MonitorUtils.error("localpackage", "localpackage_checkupdate_resulterror", msg);
                                reportUpdateRequest(requestEvent, "failure", null, null);
                                if (response.body() != null) {
                                    response.body().close();
                                }
                            }
                        } catch (Exception e) {
                            // Any parse or observer exception leaves info null, so the finally
                            // call still releases the lock.
                            String msg = String.format("parse updateinfo cause error:%s", e
                                    .getMessage());
                            for (PackageUpdateObserver observer : observers) {
                                observer.onMessage(msg);
                            }
                            QpLogger.logError(TAG, e.getMessage());
                            MonitorUtils.error("localpackage", "localpackage_checkupdate_resulterror", msg, e);
                            reportUpdateRequest(requestEvent, "failure", null, null);
                        } finally {
                            handleUpdateInfo(info);
                        }
                    }
                });
            }
        });
    }

    /**
     * Null strings become empty strings, and packageList is left out entirely when there are no
     * packages. A serialization error returns an empty body rather than throwing.
     */
    private String buildRequestBody(@Nullable Collection<Package> pkgs, int appid, String pid, String vid, String gid, String cid, String uid) {

        Map<String, Object> map = new HashMap<>();
        map.put("type", appid);
        map.put("pid", (pid == null ? "" : pid));
        map.put("vid", (vid == null ? "" : vid));
        map.put("gid", (gid == null ? "" : gid));
        map.put("cid", (cid == null ? "" : cid));
        map.put("uid", (uid == null ? "" : uid));
        if ((pkgs != null) && (pkgs.size() > 0)) {
            List<BasePackage> pl = new ArrayList<>();
            for (Package pkg : pkgs) {
                String name = pkg.packageId;
                int version = pkg.version;
                // Entries with an empty id are logged but still sent.
                if (TextUtils.isEmpty(name)) {
                    QpLogger.logError(TAG, "Incomplete available package info:" + pkg.packageId);
                }
                pl.add(new BasePackage(name, version));
            }
            map.put("packageList", pl);
        }

        String body = "";
        try {
            body = ObjectMapperHolder.getMapper().writeValueAsString(map);
        } catch (JsonProcessingException e) {
            QpLogger.logError(TAG, "Format update json error: " + e.getMessage());
        }
        return body;
    }

    /**
     * Adds the status, the local versions and the server versions to the event, then logs it. Any
     * exception is caught and logged, so reporting never breaks the request flow. The same object
     * is returned for reuse.
     */
    private JSONObject reportUpdateRequest(JSONObject requestEvent, String status, Collection<Package> local, UpdateInfo response) {
        try {
            requestEvent.put("status", status);
            if (local != null) {
                JSONArray param = new JSONArray();
                for (Package p : local) {
                    JSONObject v = new JSONObject();
                    v.put("project_id", p.packageId);
                    v.put("version", p.version);
                    param.put(v);
                }
                requestEvent.put("param", param);
            }
            if (response != null && response.data != null) {
                if (response.data.packageUpdateInfo != null) {
                    JSONArray responseJSONArray = new JSONArray();
                    for (Package p : response.data.packageUpdateInfo) {
                        JSONObject v = new JSONObject();
                        v.put("project_id", p.packageId);
                        v.put("version", p.version);
                        responseJSONArray.put(v);
                    }
                    requestEvent.put("result", responseJSONArray);
                }
                // 冷启动 发现非最新
                if (response.data.appUpdateInfo != null && FirstLaunch
                        .isFirstInit()) {
                    // A separate exception event with the current and offered app versions is
                    // raised only on first launch when an app update is offered.
                    MonitorUtils.exception("app_update",
                            "first_launch_app_not_latest_exception",
                            "currentVersion",
                            null,
                            new JSONObject().put("currentVersion", GlobalEnv.getVid())
                                    .put
                                            ("newVersion", response.data.appUpdateInfo.vid).put
                                    ("appInstallTime",
                                            AppLifecycleUtils.getApkLastModified()));
                }
            }
            Logger.reportError("qppackage.qppackage.check_update", requestEvent.toString());
        } catch (Exception e) {
            QpLogger.logError(TAG, "Error while invoke monitorRequestUpdateInfo() " +
                    ThrowableStringifier.stringify(e));
        }
        return requestEvent;
    }

    /**
     * Ids with no local copy are downloaded whatever the network type. Known ids are downloaded
     * only when the remote version is higher and isTypeSatisfied allows it. A remote version of 0
     * or below deletes the local file for that id. Example: local v2 and remote v3 with type 0
     * means a download.
     */
    private List<Package> filterNeedDownload(Map<String, Package> currentPackages, List<Package> packageList) {
        final List<Package> needDownload = new ArrayList<>();

        final int atNetworkType = MonitorCore.networkType(MonitorCore.getContext());
        for (Package remote : packageList) {
            Package local = currentPackages.get(remote.packageId);
            if (local != null) {
                if (remote.version <= 0) {
                    //remove local zip file
                    File zipFile = QPIOUtils.getPackageFile
                            (
                                    local,
                                    ""
                            );
                    if (zipFile.isFile()) {
                        MonitorCore.deleteFile(zipFile, "Cannot delete deprecated file " + zipFile
                                .getName());
                    }
                }
                if ((local.version < remote.version) && isTypeSatisfied(remote.type,
                        atNetworkType)) {
                    needDownload.add(remote);
                }
            } else {
                needDownload.add(remote);
            }
        }
        return needDownload;
    }

    /**
     * Runs only when the map is empty, so packages already tracked in memory are not reloaded.
     * Invalid or unreadable files are skipped.
     */
    private void scanDownloadedDir() {
        File downloadDir = new File(QPIOUtils.ROOT_DIR, "/Downloaded");
        if (downloadDir.isDirectory() && downloadedPackages.isEmpty()) {
            File[] files = downloadDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (QPIOUtils.isValidFile(file)) {
                        Package pkg = QPIOUtils.loadPackageFile(file, null, file.getAbsolutePath());
                        if (pkg != null) {
                            downloadedPackages.put(pkg.packageId, pkg);
                        }
                    }
                }
            }
        }
    }

    //return true if the current network type is satisfied
    private boolean isTypeSatisfied(int type, int atNetworkType) {
        // Example: type 1 passes with network type 2 and fails with 1. Any type that is negative
        // or above 2 needs exactly 4.
        switch (type) {
            case 0:
                return true;
            case 1:
                return atNetworkType >= 2;
            case 2:
                return atNetworkType >= 3;
            default:
                return atNetworkType == 4;
        }
    }

    /**
     * Before serializing, each offered package's downloaded flag is set from preparedPackages, so
     * files still in /Downloaded count as not downloaded. Returns null when there is no response
     * data or when mapping fails.
     */
    String buildUpdateInfoJson() {
        String json;
        if (updateInfo != null && updateInfo.data != null) {
            try {
                if (updateInfo.data.packageUpdateInfo != null) {
                    for (Package pkg : updateInfo.data.packageUpdateInfo) {
                        pkg.downloaded = preparedPackages.containsKey(pkg.packageId);
                    }
                }
                json = ObjectMapperHolder.getMapper().writeValueAsString(updateInfo);
            } catch (JsonProcessingException e) {
                json = null;
                QpLogger.logError(TAG, "Error while parsing update info: " +
                        ThrowableStringifier.stringify(e));
            }
        } else {
            json = null;
        }
        return json;
    }

    /**
     * The default placeholder observer is dropped when the first real observer arrives, so its
     * approval rule no longer votes in applyPrepared.
     */
    void addObserver(final PackageUpdateObserver observer) {
        QPIOUtils.post2(new Runnable() {
            @Override
            public void run() {
                if (observers.size() == 1 && DEFAULT_OBSERVER_NAME.equals(observers.get(0).getObserverName())) {
                    observers.remove(0);
                }
                observers.add(observer);
            }
        });
    }

    /**
     * The fallback approves a replacement only when nothing is installed under that id or the
     * installed package has isLoaded 0.
     */
    private void ensureDefaultObserver(final List<PackageUpdateObserver> observers) {
        if (observers.isEmpty()) {
            observers.add(new PackageUpdateObserver() {
                @Override
                public boolean shouldReplacePackage(Package newPkg, Package oldPkg) {
                    return oldPkg == null || oldPkg.isLoaded == 0;
                }

                @Override
                public String getObserverName() {
                    return DEFAULT_OBSERVER_NAME;
                }

                @Override
                public void onPackageInstalling(Package newPkg) {

                }
            });
        }
    }

    Package getPreparedPackage(String name) {
        return preparedPackages.get(name);
    }

    /**
     * Read-only view backed by the live map, so it reflects later changes but cannot alter them.
     */
    Map<String, Package> getPreparedPackages() {
        return Collections.unmodifiableMap(preparedPackages);
    }

    /**
     * Read-only live view, like getPreparedPackages.
     */
    Map<String, Package> getDownloadedPackages() {
        return Collections.unmodifiableMap(downloadedPackages);
    }

    private static final String DEFAULT_OBSERVER_NAME = "DefaultUpdateObserver";

    /**
     * Looks up the prepared package on the calling thread and returns false at once for an id that
     * is not prepared. Otherwise the replacement runs through post2, and the boolean it stores in
     * ResultFuture is returned.
     */
    boolean replaceSinglePackage(final String packageId) {
        QpLogger.logDebug(TAG, "called replaceSinglePackage " + packageId);
        final Package pkg = preparedPackages.get(packageId);
        if (pkg == null) {
            return false;
        }
        final ResultFuture<Object> result = new ResultFuture<>();
        QPIOUtils.post2(new Runnable() {
            @Override
            public void run() {
                result.setResult(replacePackage(pkg));
            }
        });
        return (Boolean) result.getResult();
    }

    /**
     * Iterates over a copy because replacePackage removes entries from preparedPackages. Iterating
     * the map itself would throw ConcurrentModificationException.
     */
    void replaceAll() {
        QpLogger.logDebug(TAG, "called replaceAll");
        QPIOUtils.post2(new Runnable() {
            @Override
            public void run() {
                for (Package pkg : new HashSet<>(preparedPackages.values())) {
                    replacePackage(pkg);
                }
            }
        });
    }
}
