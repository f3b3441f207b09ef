/*
 * Singleton that loads resource packages into memory and serves their resources by URL. init
 * stores the builder settings, adds observers to PackageUpdateManager, and posts one background
 * task. That task migrates old storage, promotes prepared files, reconciles bundled asset packages
 * with files on disk, releases readyLatch, and then verifies each loaded package. openResource
 * waits on readyLatch, runs its lookup in a task posted with QPIOUtils.post2, and blocks on a
 * ResultFuture for the stream. Update queries and actions are delegated to PackageUpdateManager.
 */
package com.obdetro.reswizard.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.obdetro.reswizard.support.DeviceInfoProvider;
import com.obdetro.reswizard.support.EnvironmentSetup;
import com.obdetro.reswizard.support.StatsReporter;
import com.obdetro.reswizard.core.model.DepPackage;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.core.model.Resource;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.AppLifecycleUtils;
import com.evsafen.sdk.utils.FileDirUtils;
import com.evsafen.standardwormpex.thread.PerfTrace;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class ResWizard {
  public static final String TAG = "ResWizard";
  static ResWizard INSTANCE = new ResWizard();
  /**
   * Loaded packages keyed by package id; openResource finds a resource's owner here through
   * Resource.hybridID.
   */
  final Map<String, Package> packages = new HashMap<>();
  /**
   * Resources keyed by the value MonitorCore.hostAndPath returns for a URL, which is how
   * openResource looks them up.
   */
  final Map<String, Resource> resources = new HashMap<>();
  /**
   * Released once by markReady after startup reconciliation; openResource waits on it so no lookup
   * runs before packages are registered.
   */
  private final CountDownLatch readyLatch = new CountDownLatch(1);
  String appId;
  String appSecret;
  String channel;
  String cidKey;
  String uidKey;
  PackageUpdateManager updateManager;
  String environment;
  boolean prepareOnStart;
  /**
   * Asset names from the builder, held only until the startup task has synced them, then set to
   * null.
   */
  private Set<String> pendingAssets;
  private StatsReporter statsReporter;
  private PackageSecurityWatcher assetCleaner;

  private ResWizard() {

  }

  public static ResWizard getInstance() {
    return INSTANCE;
  }

  /**
   * openResource blocks until the task posted here calls markReady, so init must run first. The
   * two built-in observers are added to the builder before updateManager.init, so they are in the
   * list it receives.
   */
  public void init(final Application context, ResWizardBuilder builder) {
    // Required settings are checked only by assert; with assertions disabled a missing value
    // passes through.
    assert builder.environment != null;
    assert builder.appId != null;
    assert builder.appSecret != null;
    EnvironmentSetup.init();
    statsReporter = new StatsReporter();
    builder.addObserver(statsReporter.getObserver());
    builder.addObserver(DeviceInfoProvider.getInstance().observer);
    Context realContext = context.getApplicationContext();
    MonitorCore.init(realContext);
    assetCleaner = new PackageSecurityWatcher();
    updateManager = PackageUpdateManager.getInstance();
    updateManager.init(realContext, builder.observers, builder.debugMode);
    pendingAssets = builder.assetNames;
    appId = builder.appId;
    appSecret = builder.appSecret;
    channel = builder.channel;
    cidKey = builder.cidKey;
    uidKey = builder.uidKey;
    environment = builder.environment;
    prepareOnStart = builder.autoCheckUpdate;
    // Startup steps share one posted task in a fixed order. The old layout is migrated first so
    // later steps see current file names, and prepared files are promoted before the local scan.
    // Readiness is signalled after syncAssets has registered packages but before verification.
    QPIOUtils.post2(new Runnable() {
      @Override
      public void run() {
        migrateOldConfig();
        // Prepared files are promoted only when autoCheckUpdate was left true on the builder.
        if (prepareOnStart) {
          movePreparedFiles();
        }
        syncAssets(pendingAssets);
        pendingAssets = null;
        markReady();
        QpLogger.logDebug(TAG, "restoreNetwork");
        checkAllPackages();
      }
    });
  }

  /**
   * Path of a file named directly under ROOT_DIR, the place where the old layout kept files named
   * by package id.
   */
  @Deprecated
  private File resolveFile(String tmpPkgName) {
    return new File(QPIOUtils.ROOT_DIR.getAbsolutePath() + "/" + tmpPkgName);
  }

  /**
   * Converts the old layout, a shared preferences file mapping each package id to a value, into
   * the file names QPIOUtils.resolvePackageFile builds from that id and value.
   */
  @Deprecated
  private void migrateOldConfig() {
    File sharedMd5File = new File(ApplicationUtil.getContext().getFilesDir().getParentFile(),
        "shared_prefs/reswizard_config.xml");
    if (!sharedMd5File.exists()) {
      QpLogger.logDebug(TAG, "NO OLD sharedMd5File to convert");
      return;
    }
    SharedPreferences md5Spf = ApplicationUtil.getContext().getSharedPreferences("reswizard_config",
        Context.MODE_PRIVATE);
    Map<String, String> md5v = (Map<String, String>) md5Spf.getAll();
    // All entries are read first, then the preferences and their file are wiped before converting,
    // so the conversion runs at most once even if a rename below fails.
    md5Spf.edit().clear().commit();
    sharedMd5File.delete();
    if (md5v == null || md5v.isEmpty()) {
      QpLogger.logDebug(TAG, "NO OLD to convert");
      return;
    }
    QpLogger.logDebug(TAG, "has old version pkg , need to convert");
    for (Map.Entry<String, String> e : md5v.entrySet()) {
      String pkgId = e.getKey();
      // An old "<id>.tmp" file moves to the Prepared location and an old "<id>" file to the live
      // location, both named using the stored value.
      File oldTmp = resolveFile(pkgId + ".tmp");
      if (oldTmp.exists()) {
        File prepareFile = QPIOUtils.resolvePackageFile(pkgId, e.getValue(), "/Prepared");
        MonitorCore.renameFile(oldTmp, prepareFile, String.format("Cannot rename %s to %s", oldTmp.getName(),
            prepareFile.getName()));
        QpLogger.logDebug(TAG, "convert " + oldTmp.getName() + " -> " + prepareFile.getName());
      }
      File oldFile = resolveFile(pkgId);
      if (oldFile.exists()) {
        File pkgFile = QPIOUtils.resolvePackageFile(pkgId, e.getValue(), "");
        MonitorCore.renameFile(oldFile, pkgFile, String.format("Cannot rename %s to %s", oldFile.getName(),
            pkgFile.getName()));
        QpLogger.logDebug(TAG, "convert " + oldFile.getName() + " -> " + pkgFile.getName());
      }
    }
    // Afterwards each entry in ROOT_DIR that isValidFile rejects is deleted recursively, except
    // names that "/Prepared" ends with, such as the Prepared directory itself.
    File[] files = QPIOUtils.ROOT_DIR.listFiles();
    if (files == null || files.length == 0) return;
    for (File f : files) {
      if (!QPIOUtils.isValidFile(f) && !"/Prepared".endsWith(f.getName())) {
        FileDirUtils.deleteRecursively(f);
        QpLogger.logDebug(TAG, "delete file: " + f.getName());
      }
    }
  }

  /**
   * Moves files waiting in ROOT_DIR/Prepared into ROOT_DIR and deletes the file each one replaces.
   */
  private void movePreparedFiles() {
    File rootDir = QPIOUtils.ROOT_DIR;
    File preparedDir = new File(rootDir, "/Prepared");
    if (!preparedDir.exists() || !preparedDir.isDirectory()) return;
    // Maps package id to its current file in ROOT_DIR; names getPackageIdFromName cannot parse are
    // ignored, and when two files share an id only the last one listed is kept.
    Map<String, File> oldRoots = new HashMap<>();
    for (File f : rootDir.listFiles()) {
      String hyId = QPIOUtils.getPackageIdFromName(f.getName());
      if (hyId == null) continue;
      oldRoots.put(hyId, f);
    }
    for (File f : preparedDir.listFiles()) {
      String hyId = QPIOUtils.getPackageIdFromName(f.getName());
      if (hyId == null) continue;
      MonitorCore.renameFile(f, new File(rootDir, f.getName()), "prepared " + f.getName() + " move fail");
      QpLogger.logDebug(TAG, "prepared rename: " + f.getName());
      File originFile = oldRoots.get(hyId);
      // Nothing is deleted when no older file of that id existed, or when it has the same name,
      // because the rename just put the new file at that path.
      if (originFile == null || !originFile.exists() || originFile.getName().equals(f.getName())) {
        QpLogger.logDebug(TAG, "no old file: " + hyId);
        continue;
      }
      QpLogger.logDebug(TAG, "delete old file: " + originFile.getName());
      MonitorCore.deleteFile(originFile, "delete old file error : " + originFile.getName());
    }
  }

  /**
   * Reconciles packages bundled as assets with package files in ROOT_DIR, then registers the
   * resulting set. Example: asset A version 5 with local A version 3 copies the asset and deletes
   * the version 3 file; with local A version 6 the local file is kept.
   */
  private void syncAssets(Set<String> pendingAssets) {
    StringBuilder builder;
    Map<String, Package> assets = new HashMap<>(pendingAssets.size());
    builder = new StringBuilder("assetSet[ ");
    for (String assetName : pendingAssets) {
      // The asset name is stored as the url so the later copyAsset calls know where to copy from.
      Package pkg = QPIOUtils.loadAssetPackage(assetName, assetName);
      pkg.url = assetName;
      assets.put(pkg.packageId, pkg);
      builder.append(pkg.packageId).append(": ").append(pkg.version).append(", ");
    }
    QpLogger.logDebug(TAG, builder.append("]").toString());
    Map<String, Pair<Package, Map<String, Resource>>> local = new HashMap<>(pendingAssets.size());
    builder = new StringBuilder("localSet[ ");
    File rootDir = QPIOUtils.ROOT_DIR;
    if (rootDir.isDirectory()) {
      for (File file : rootDir.listFiles()) {
        // Local files that fail to load or hold no resources are deleted and skipped.
        if (!file.isFile() || !QPIOUtils.isValidFile(file)) {
          continue;
        }
        Map<String, Resource> resourceMap = new HashMap<>();
        Package pkg = QPIOUtils.loadPackageFile(file, resourceMap, file.getName());
        if (pkg == null || resourceMap.size() == 0) {
          boolean deleteSuccess = file.delete();
          QpLogger.logError(TAG, "fake file :" + file.getName() + " delete:" + deleteSuccess);
          continue;
        }
        local.put(pkg.packageId, new Pair<Package, Map<String, Resource>>(pkg, resourceMap));
        builder.append(pkg.packageId).append(": ").append(pkg.version).append(", ");
      }
    }
    QpLogger.logDebug(TAG, builder.append("]").toString());
    Map<String, Package> notSameAsset = new HashMap<>();
    builder = new StringBuilder("canUseAsset[ ");
    // An asset is copied only when no local copy exists or the local version is strictly lower;
    // equal versions keep the local file.
    for (Map.Entry<String, Package> e : assets.entrySet()) {
      Pair<Package, Map<String, Resource>> localPair = local.get(e.getKey());
      if (localPair == null) {
        notSameAsset.put(e.getKey(), e.getValue());
        builder.append(e.getValue().packageId).append(": ").append(e.getValue().version).append(", ");
      } else if (localPair.first == null || localPair.first.version < e.getValue().version) {
        notSameAsset.put(e.getKey(), e.getValue());
        builder.append(e.getValue().packageId).append(": ").append(e.getValue().version).append(", ");
      }
    }
    QpLogger.logDebug(TAG, builder.append("]").toString());
    for (Package newAsset : notSameAsset.values()) {
      File tmp = QPIOUtils.getPackageFile(newAsset, "");
      QPIOUtils.copyAsset(newAsset.url, tmp);
      QpLogger.logDebug(TAG, "copy asset to local " + newAsset.packageId + ":" + newAsset.version);
      Map<String, Resource> resMap = new HashMap<>();
      Package curPackage = QPIOUtils.loadPackageFile(tmp, resMap, "from assets " + tmp.getName());
      // A copied asset that fails to load is deleted, and the old local entry, if any, stays.
      if (curPackage == null || resMap.size() == 0) {
        tmp.delete();
        QpLogger.logError(TAG, "copy from ASSET FAKE file :" + tmp.getName());
        continue;
      }
      // The new copy takes over the id's entry, and the file of the package it replaced is
      // deleted.
      Pair<Package, Map<String, Resource>> oldPkg = local.put(curPackage.packageId, new Pair<>(curPackage, resMap));
      if (oldPkg != null) {
        QPIOUtils.deletePackageFile(oldPkg.first, "");
      }
    }
    // a missing or too old dependency means the local set is inconsistent
    boolean needReplaceAll = false;
    // Example: A lists B with minVersion 4 while local B is version 3; the scan stops at the first
    // such gap and the whole set falls back to the bundled assets.
    for (Map.Entry<String, Pair<Package, Map<String, Resource>>> localPair : local.entrySet()) {
      List<DepPackage> depPackages = localPair.getValue().first.depPackages;
      if (depPackages == null) {
        continue;
      }
      for (DepPackage depPackage : depPackages) {
        Pair<Package, Map<String, Resource>> pair = local.get(depPackage.projectId);
        if (pair == null || pair.first == null || pair.first.version < depPackage.minVersion) {
          QpLogger.logError(TAG, "NO absolutely right, replace all with asserts bundle : " + localPair.getKey()
              + " x-> " + depPackage.projectId);
          needReplaceAll = true;
          break;
        }
      }
      if (needReplaceAll) {
        break;
      }
    }
    if (needReplaceAll) {
      // Replace-all copies each asset not already copied above, so every package that survives
      // comes from the assets.
      for (Package asset : assets.values()) {
        if (notSameAsset.containsKey(asset.packageId)) {
          continue;
        }
        File tmp = QPIOUtils.getPackageFile(asset, "");
        QPIOUtils.copyAsset(asset.url, tmp);
        QpLogger.logDebug(TAG, "copy asset to local " + asset.packageId + ":" + asset.version);
        Map<String, Resource> resMap = new HashMap<>();
        Package curPackage = QPIOUtils.loadPackageFile(tmp, resMap, "from assets " + tmp.getName());
        // Unlike the first copy loop, a failed load here leaves the copied file on disk and keeps
        // the existing local entry.
        if (curPackage == null || resMap.size() == 0) {
          continue;
        }
        Pair<Package, Map<String, Resource>> oldPkg = local.put(curPackage.packageId, new Pair<>(curPackage, resMap));
        // The old file is deleted only when its path differs from the copy, since the copy may
        // have been written to that same path.
        if (oldPkg != null && !QPIOUtils.getPackageFile(oldPkg.first, "").equals(tmp)) {
          QPIOUtils.deletePackageFile(oldPkg.first, "");
        }
      }
      // Iterates over a copy of the keys so entries can be removed inside the loop; each local
      // package with no bundled asset is dropped and its file deleted.
      for (String pkgId : local.keySet().toArray(new String[]{})) {
        if (!assets.containsKey(pkgId)) {
          QpLogger.logDebug(TAG, "remove not in asset's local package :" + pkgId);
          Pair<Package, Map<String, Resource>> ret = local.remove(pkgId);
          if (ret != null) {
            QPIOUtils.deletePackageFile(ret.first, "");
          }
        }
      }
    }
    builder = new StringBuilder("loadedPackage[ ");
    // Each reconciled package is handed to registerPackage here, after all file changes above.
    for (Pair<Package, Map<String, Resource>> localPair : local.values()) {
      QPIOUtils.registerPackage(localPair.first, localPair.second, false);
      builder.append(localPair.first.packageId).append(": ").append(localPair.first.version).append(", ");
    }
    QpLogger.logDebug(TAG, builder.append("]").toString());
  }

  /**
   * Verifies the md5 of each loaded package, one package per posted task, then runs cleanup and
   * starts background services.
   */
  private void checkAllPackages() {
    // Snapshot of the packages loaded at call time; packages added later are not checked here.
    final Queue<Package> queue = new ArrayDeque<>(packages.values());
    QpLogger.logDebug(TAG, "start check all package");
    final Set<String> reported = new HashSet<>();
    QPIOUtils.post2(new Runnable() {
      @Override
      public void run() {
        if (queue.isEmpty()) {
          // The cutoff is seven days before now: 7*24*60*60*1000 = 604800000 ms, which still fits
          // in an int. The file names of verified packages are passed along with it.
          FileDirUtils.deleteOldFiles(QPIOUtils.ROOT_DIR, System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000, reported, null);
          // These start only after every package has passed, so a failed check never reaches them.
          assetCleaner.start();
          updateManager.resetPendingDownloads();
          statsReporter.start();
        } else {
          Package pkg = queue.poll();
          // A mismatch is treated as corrupt storage: the whole ROOT_DIR is deleted, the app is
          // restarted, and the chain of checks ends.
          if (!QPIOUtils.checkPackageMd5(pkg, "")) {
            ToastUtils.show(Toast.makeText(ApplicationUtil.getContext(), "系统故障，重启中...", Toast.LENGTH_LONG));
            FileDirUtils.deleteRecursively(QPIOUtils.ROOT_DIR);
            AppLifecycleUtils.restartApp(ApplicationUtil.getContext());
            return;
          }
          reported.add(QPIOUtils.buildFileName(pkg.packageId, pkg.md5));
          // Re-posting this runnable rather than looping lets other posted tasks run between
          // package checks.
          QPIOUtils.post2(this);
        }
      }
    });
  }

  /**
   * Returns a stream over the resource registered for the URL's host and path. Returns null for an
   * empty URL, an unparsable key, an unknown resource, a resource whose package is not loaded, or
   * a call where isOnWorkThread() holds. Waits for markReady before looking anything up.
   */
  public InputStream openResource(String url) {
    if (TextUtils.isEmpty(url)) return null;
    // The lookup is posted with post2 and then waited on, so this call returns null rather than
    // blocking when isOnWorkThread() holds.
    if (QPIOUtils.isOnWorkThread()) {
      return null;
    }
    try {
      // If the wait is interrupted, the error is logged and the lookup goes ahead anyway.
      readyLatch.await();
    } catch (InterruptedException e) {
      QpLogger.logError(TAG, ThrowableStringifier.stringify(e));
    }
    final String key = MonitorCore.hostAndPath(url);
    if (key == null) return null;
    final ResultFuture<InputStream> result = new ResultFuture<>();
    // Reads of both maps happen inside a post2 task, as the startup steps do.
    QPIOUtils.post2(new Runnable() {
      @Override
      public void run() {
        Resource r = resources.get(key);
        if (r == null) {
          result.setResult(null);
          return;
        }
        Package pkg = packages.get(r.hybridID);
        if (pkg == null) {
          result.setResult(null);
          return;
        }
        // Counts each successful open of a resource from this package.
        pkg.isLoaded += 1;
        QpLogger.logDebug(TAG, "Get resource: " + r.fingerPrint());
        result.setResult(r.createInputStream());
      }
    });
    // Blocks until the posted task has set the result.
    return result.getResult();
  }

  public Package getPackage(String id) {
    return packages.get(id);
  }

  /**
   * The observer is handed to updateManager on a background task, so it may not be registered yet
   * when this method returns.
   */
  public void addUpdateObserver(final PackageUpdateObserver observer) {
    PerfTrace.postToBackground(new Runnable() {
      @Override
      public void run() {
        updateManager.addObserver(observer);
      }
    }, "AddOnPackageUpdateObserver");
  }

  public Map<String, Package> getRemotePackages() {
    return updateManager.getDownloadedPackages();
  }

  public Map<String, Package> getLocalPackages() {
    return updateManager.getPreparedPackages();
  }

  public Package getUpdatedPackage(String packageId) {
    if (TextUtils.isEmpty(packageId)) return null;
    return updateManager.getPreparedPackage(packageId);
  }

  public Package getLoadedPackage(String packageId) {
    if (TextUtils.isEmpty(packageId)) return null;
    return packages.get(packageId);
  }

  /**
   * Read-only view backed by the live map, so later registrations show through it.
   */
  public Map<String, Package> getAllLoadedPackages() {
    return Collections.unmodifiableMap(packages);
  }

  public String getCurrentVersion() {
    return updateManager.buildUpdateInfoJson();
  }

  public void checkForUpdates() {
    PerfTrace.postToBackground(new Runnable() {
      @Override
      public void run() {
        updateManager.scheduleRequest();
      }
    }, "ResWizardCheckUpdate");
  }


  /**
   * Returns whatever updateManager.replaceSinglePackage returns for the id; an empty id returns
   * false without calling it.
   */
  public boolean isPackageReady(String packageId) {
    if (TextUtils.isEmpty(packageId)) return false;
    return updateManager.replaceSinglePackage(packageId);
  }

  public void refreshUpdates() {
    updateManager.replaceAll();
  }

  /**
   * Extra calls do nothing, since a latch already at zero stays open.
   */
  public void markReady() {
    readyLatch.countDown();
  }

  /**
   * Collects init settings. appId, appSecret and environment have no default and must be set;
   * cidKey defaults to "cid", uidKey to "uid" and autoCheckUpdate to true.
   */
  public static class ResWizardBuilder {
    private String appId;
    private String appSecret;
    private String channel;
    private String cidKey = "cid";
    private String uidKey = "uid";
    private String environment;
    private boolean debugMode;
    private boolean autoCheckUpdate = true;
    /**
     * Kept as a set, so an asset name added twice is loaded once.
     */
    private Set<String> assetNames = new HashSet<>();
    private List<PackageUpdateObserver> observers = new ArrayList<>();

    public ResWizardBuilder setDebugMode(boolean debugMode) {
      this.debugMode = debugMode;
      return this;
    }

    public ResWizardBuilder setAppId(String appId) {
      this.appId = appId;
      return this;
    }

    public ResWizardBuilder setAppSecret(String appSecret) {
      this.appSecret = appSecret;
      return this;
    }

    public ResWizardBuilder setChannel(String channel) {
      this.channel = channel;
      return this;
    }

    public ResWizardBuilder setCidKey(String cidKey) {
      this.cidKey = cidKey;
      return this;
    }

    public ResWizardBuilder setUidKey(String uidKey) {
      this.uidKey = uidKey;
      return this;
    }

    public ResWizardBuilder setEnvironment(String environment) {
      this.environment = environment;
      return this;
    }

    public ResWizardBuilder addObserver(PackageUpdateObserver observer) {
      this.observers.add(observer);
      return this;
    }

    public ResWizardBuilder addAssetName(String assetName) {
      this.assetNames.add(assetName);
      return this;
    }

    public ResWizardBuilder setAutoCheckUpdate(boolean autoCheckUpdate) {
      this.autoCheckUpdate = autoCheckUpdate;
      return this;
    }

  }
}
