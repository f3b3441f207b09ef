/*
 * Static helpers for a local store of resource packages kept in a private app directory. A package
 * file starts with a marker, a little-endian length and a JSON manifest, followed by resource
 * bytes; loadPackage maps each resource URL to its offset and length in that file. Stored files
 * are named packageId + "_-_" + md5, with '/' in the md5 swapped for '_', and MD5 checks compare a
 * decrypted expected digest with the file's digest and cache the outcome on the Package.
 * checkDependencies walks dependencies with a visited set, registerPackage merges a package's
 * resources into ResWizard's shared maps, and a lazily started HandlerThread serves as the work
 * thread for posted jobs.
 */
package com.obdetro.reswizard.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.bianlifeng.porscheutil.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdetro.reswizard.core.model.DepPackage;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.core.model.Resource;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.uelog.MonitorUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.ObjectMapperHolder;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class QPIOUtils {

    public static final String TAG = "IOUtils";

    public static final String DIR_NAME = "reswizard";

    /**
     * Values of Package.isSecurity: a package starts unchecked, and checkPackageMd5 moves it to
     * passed or failed once and then reuses that result.
     */
    static final int STATE_UNCHECKED = 0;
    static final int STATE_PASSED = 1;
    static final int STATE_FAILED = 2;
    /**
     * 完整包MD5错误
     */
    static final int ERROR_PACKAGE_FILE_MD5 = 1;
    /**
     * 增量包MD5错误
     */
    static final int ERROR_PATCH_MD5 = 2;
    /**
     * 下载的完整包MD5错误
     */
    static final int ERROR_FULL_MD5 = 3;

    /**
     * Subdirectory names under ROOT_DIR, passed as the dir argument of the lookup and path
     * helpers.
     */
    public static final String PATCH_DOWNLOADING_DIR = "/PatchDownloading";
    public static final String QP_DOWNLOADING_DIR = "/QPDownloading";
    public static final String DOWNLOADED_DIR = "/Downloaded";

    public static final String PREPARED_DIR = "/Prepared";

    /**
     * Joins package id and md5 in file names; a package id that itself contains this sequence
     * yields a name splitName cannot parse.
     */
    public static final String SEPARATOR = "_-_";
    public static final String EMPTY_STRING = "";

    /**
     * Resolved once at class initialisation, so the application context must already be set when
     * this class first loads; getDir creates the directory if it is absent.
     */
    public static final File ROOT_DIR = ApplicationUtil.getContext().getDir(DIR_NAME, Context.MODE_PRIVATE);

    /**
     * Manifest read from the JSON header of a package file; the JSON key "hybridid" fills
     * projectID and unknown keys are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PackageInfo {
        public static class RawFileInfo {
            public String md5;
            /**
             * Holds "offset,length", with the offset counted from the end of the header rather
             * than the start of the file.
             */
            public String sl;
            public String url;
        }

        public int version;
        @JsonProperty("hybridid")
        public String projectID;
        public String channel;
        public List<RawFileInfo> files;
        public List<DepPackage> depPackages;

    }

    /**
     * Reads from fileSource when given, otherwise opens filePath; with neither, nothing is read
     * and null is returned after the "not valid" log.
     */
    public static Package loadPackage(Source fileSource, String filePath, Map<String, Resource> resources, String packageFileName) {
        BufferedSource in = null;
        try {
            if (fileSource != null) {
                in = Okio.buffer(fileSource);
            } else if (filePath != null) {
                in = Okio.buffer(Okio.source(new File(filePath)));
            }
            // A two-byte marker is compared first, then a four-byte little-endian length and that
            // many bytes of UTF-8 JSON are read.
            if (in != null && in.readString(2, Charset.forName("UTF-8")).equals(EMPTY_STRING)) {
                int jsonLength = in.readIntLe();
                String json = in.readString(jsonLength, Charset.forName("UTF-8"));
                ObjectMapper mapper = ObjectMapperHolder.getMapper();
                PackageInfo packageInfo = mapper.readValue(json, PackageInfo.class);
                normalizeDependencies(packageInfo);
                // The header is 2 marker bytes, 4 length bytes and the JSON, so resource offsets
                // are shifted by 6 + jsonLength; with a 120-byte JSON and sl "0,500", the resource
                // starts at byte 126 and is 500 bytes long.
                int baseOffset = 6 + jsonLength;
                // Resources are indexed only when a filePath is known, because each Resource
                // stores that path for reading its bytes later.
                if (resources != null && filePath != null) {
                    StringBuilder sb = new StringBuilder();
                    for (PackageInfo.RawFileInfo i : packageInfo.files) {
                        // A malformed sl value throws here, and the catch below turns that into a
                        // null result for the whole package.
                        String[] tempStr = i.sl.split(",");
                        int offset = Integer.parseInt(tempStr[0]) + baseOffset;
                        int length = Integer.parseInt(tempStr[1]);
                        String relativePath = MonitorCore.hostAndPath(i.url);
                        // Resources are keyed by MonitorCore.hostAndPath of the URL; a key already
                        // present is replaced, so the package loaded last wins and each
                        // replacement is logged.
                        Resource ret = resources.put(relativePath, new Resource(relativePath, i.md5, offset, length, filePath, packageInfo.projectID));
                        if (ret != null) {
                            sb.append("\n").append(ret.hybridID).append(" -> ").append(packageInfo.projectID).append(" url=").append(ret.url);
                        }
                    }
                    if (sb.length() > 0) {
                        QpLogger.logInfo(TAG, "Resource Repeat" + sb.toString());
                    }
                }
                // The returned Package carries only id, version and dependencies from the
                // manifest; callers fill in md5 afterwards.
                return new Package(packageInfo.projectID, packageInfo.version, false, null, -1, -1, null, null, 0, "", false, packageInfo.depPackages);
            }
            QpLogger.logInfo(TAG, "Not a valid qp file: " + (packageFileName != null ? packageFileName : "null"));
        } catch (Exception e) {
            // Any failure while reading, parsing or indexing is logged and ends in a null return;
            // the finally block closes the buffered source and with it the underlying file or
            // stream.
            QpLogger.logInfo(TAG, String.format("%s while scan package file %s. e message: %s", e.getClass().getName(), packageFileName != null ? packageFileName : "null", e.getMessage()));
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Returns the parsed package with its md5 read as the full text of a second asset whose name
     * is derived from fileName; any failure in either read gives null.
     */
    public static Package loadAssetPackage(String fileName, String packageFileName) {
        AssetManager am = MonitorCore.getAssets();
        Package ret = null;
        BufferedSource in = null;
        try {
            // resources is null here, so assets are parsed only for their manifest; loadPackage
            // closes this first asset stream.
            ret = loadPackage(Okio.source(am.open(fileName)), null, null, packageFileName);
            if (ret != null) {
                in = Okio.buffer(Okio.source(am.open(fileName + "")));
                ret.md5 = in.readString(Charset.forName("UTF-8"));
            }
        } catch (Exception e) {
            QpLogger.logInfo(TAG, "Error while loading asset:" + ThrowableStringifier.stringify(e));
            ret = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return ret;
    }

    /**
     * The md5 comes from the file name, not from the file content, so a later check compares the
     * content against what the name claims.
     */
    public static Package loadPackageFile(File file, Map<String, Resource> resources, String packageFileName) {
        Package p = loadPackage(null, file.getAbsolutePath(), resources, packageFileName);
        if (p != null) {
            p.md5 = getMd5FromName(file.getName());
        }
        return p;
    }

    /**
     * '/' cannot appear in a file name, so it is stored as '_'; for example id "shop" and md5
     * "ab/c+d==" give "shop_-_ab_c+d==".
     */
    public static String buildFileName(String packageId, String md5) {
        return packageId + SEPARATOR + md5.replaceAll("/", "_");
    }

    public static String getMd5FromName(String name) {
        String[] a = splitName(name);
        return a == null ? null : a[1];
    }

    public static void copyAsset(String path, File file) {
        BufferedSink out = null;
        try {
            File folder = file.getParentFile();
            if (!folder.exists()) {
                folder.mkdirs();
            }

            AssetManager am = MonitorCore.getAssets();
            InputStream in = am.open(path);
            out = Okio.buffer(Okio.sink(file));
            out.writeAll(Okio.source(in));
            out.flush();
        } catch (Exception e) {
            QpLogger.logInfo(TAG, "Error while copy asset:" + path + " error: " + ThrowableStringifier.stringify(e));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String getPackageIdFromName(String name) {
        String[] a = splitName(name);
        return a == null ? null : a[0];
    }

    public static boolean isValidName(String name) {
        return splitName(name) != null;
    }

    /**
     * Returns {packageId, md5} only when the name holds exactly one separator, e.g.
     * "shop_-_ab_c+d==" gives {"shop", "ab/c+d=="}, while "a_-_b_-_c" or a name without the
     * separator gives null.
     */
    public static String[] splitName(String name) {
        if (name == null) {
            return null;
        }
        String[] a = name.split(SEPARATOR);
        if (a.length != 2) {
            return null;
        }
        // Reverses buildFileName; every '_' in the md5 part becomes '/', so the round trip holds
        // only for md5 values without '_'.
        a[1] = a[1].replaceAll("_", "/");
        return a;
    }

    /**
     * Idempotent: "cart" becomes "cart_android" and "cart_android" is returned unchanged.
     */
    public static String appendAndroidSuffix(String projectMsgId) {
        if (projectMsgId == null) {
            return null;
        }
        if (!projectMsgId.endsWith("_android")) {
            projectMsgId += "_android";
        }
        return projectMsgId;
    }

    /**
     * Rewrites each dependency id in place so it carries the "_android" suffix, and
     * checkDependencies looks dependencies up by these ids.
     */
    public static void normalizeDependencies(PackageInfo packageInfo) {
        if (packageInfo == null || packageInfo.depPackages == null) {
            return;
        }

        for (DepPackage p : packageInfo.depPackages) {
            p.projectId = appendAndroidSuffix(p.projectId);
        }
    }

    /**
     * True only for an existing file whose name splits into package id and md5.
     */
    public static boolean isValidFile(File f) {
        return f != null && f.exists() ?  isValidName(f.getName()) : false;
    }

    public static boolean checkPackageMd5(Package packageObj, String dir) {
        boolean ok = false;
        // The digest is computed at most once per Package object: an unchecked package is verified
        // and its state updated, while passed or failed states return at once; any other state
        // value returns false.
        switch (packageObj.isSecurity) {
            case STATE_UNCHECKED:
                File f = getPackageFile(packageObj, dir);
                ok = verifyMd5(f, packageObj.md5, ERROR_PACKAGE_FILE_MD5);
                if (ok) {
                    QpLogger.logDebug(TAG, String.format("Check %s's MD5: Success", packageObj.packageId));
                    packageObj.isSecurity = STATE_PASSED;
                } else {
                    QpLogger.logError(TAG, String.format("Check %s's MD5: Failure", packageObj.packageId));
                    packageObj.isSecurity = STATE_FAILED;
                }
                break;
            case STATE_PASSED:
                ok = true;
                QpLogger.logDebug(TAG, String.format("Check %s's MD5: Already checked (Success)", packageObj.packageId));
                break;
            case STATE_FAILED:
                ok = false;
                QpLogger.logDebug(TAG, String.format("Check %s's MD5: Already checked (Failure)", packageObj.packageId));
                break;
        }
        return ok;
    }

    /**
     * The expected md5 comes from the file's own name; a name that does not split returns false
     * without logging or reporting.
     */
    public static boolean checkFileMd5(File file, int errorCode) {
        String md5 = getMd5FromName(file.getName());
        return md5 == null ? false : verifyMd5(file, md5, errorCode);
    }

    /**
     * The md5 string is Base64 of an encrypted digest: it is decoded, decrypted with
     * EncryptionUtil, read as UTF-8 text and compared case-insensitively with
     * MonitorCore.fileDigest of the file; a mismatch is logged and reported under
     * errorKey(errorCode).
     */
    public static boolean verifyMd5(File file, String md5, int errorCode) {
        byte[] realMd5 = EncryptionUtil.md5Decrypt(Base64.decode(md5, Base64.DEFAULT));
        String a = new String(realMd5, Charset.forName("UTF-8"));
        String b = MonitorCore.fileDigest(file);
        if (!a.equalsIgnoreCase(b)) {
            String msg = String.format("Check MD5 fail!file=%s, encryptedMD5=%s, decryptedMD5=%s, file MD5=%s",
                    file.getName(), md5, a, b);
            QpLogger.logInfo(TAG, msg);
            MonitorUtils.error("localpackage", errorKey(errorCode), msg);
            return false;
        }
        return true;
    }

    /**
     * Returns a file only when exactly one entry in ROOT_DIR/parentDir has a name starting with
     * the prefix; a missing directory, no match or several matches all give null.
     */
    public static File findCachedFile(String packagePrefix, String parentDir) {
        final String prefix = packagePrefix;
        File dir = new File(ROOT_DIR, parentDir);
        File packageFile = null;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().startsWith(prefix);
                }
            });
            if (files != null) {
                if (files.length == 1) {
                    packageFile = files[0];
                }
            }
        }
        return packageFile;
    }

    public static File getPackageFile(Package packageObj, String dir) {
        return resolvePackageFile(packageObj.packageId, packageObj.md5, dir);
    }

    /**
     * A null or empty dir means ROOT_DIR itself; the directory is created as a side effect, so the
     * returned path always has an existing parent unless mkdirs fails.
     */
    public static File resolvePackageFile(String projectId, String md5, String dir) {
        File p = TextUtils.isEmpty(dir) ? ROOT_DIR : new File(ROOT_DIR, dir);
        if (!p.exists()) {
            p.mkdirs();
        }
        return new File(p, buildFileName(projectId, md5));
    }

    /**
     * Returns true only when a regular file was found and deleted; a null package or null dir
     * deletes nothing, while an empty dir targets ROOT_DIR.
     */
    public static boolean deletePackageFile(Package p, String dir) {
        boolean del = false;
        if (p != null && dir != null) {
            String name = buildFileName(p.packageId, p.md5);
            if (!TextUtils.isEmpty(dir)) {
                name = dir + "/" + name;
            }
            File file = new File(ROOT_DIR, name);
            if (file.isFile()) {
                del = file.delete();
                QpLogger.logDebug(TAG, "remove file : " + name + " result: " + del);
            }
        }
        return del;
    }

    /**
     * 先检查package，再递归check dependency
     */
    public static CheckResult checkDependencies(Set<String> checkedPackageIds, Package packageObj,
                                                Map<String, Package> packageMap,
                                                Map<String, Package> newPackageMap,
                                                PackageChecker pc) {
        // Each package id is added to checkedPackageIds before its dependencies are walked, so a
        // cycle or a shared dependency ends with an OK "checked" result instead of recursing
        // again. For example, if A depends on B with minVersion 3, packageMap has B at version 2
        // and newPackageMap has B at version 3, the new B is checked recursively; if the new B
        // were version 2 the result would be CODE_DEP_MISSING.
        CheckResult r = null;
        if (packageObj == null) {
            r = new CheckResult(null, null, CheckResult.CODE_FAILED, "check null");
        } else {
            // Without a newPackageMap, any dependency missing or too old in packageMap fails at
            // once.
            boolean useNew = newPackageMap != null;
            String packageId = packageObj.packageId;
            if (checkedPackageIds.contains(packageId)) {
                r = new CheckResult(packageObj.packageId, null, CheckResult.CODE_OK, "checked");
            } else {
                checkedPackageIds.add(packageId);
                // With no checker, only dependency presence and versions are tested; a checker
                // must return a non-null result, and anything but CODE_OK stops the walk with that
                // result.
                if (pc != null) {
                    r = pc.check(packageObj);
                    if (r.code != CheckResult.CODE_OK) {
                        return r;
                    }
                }
                if (packageObj.depPackages != null) {
                    for (DepPackage dp : packageObj.depPackages) {
                        Package dependPacakge = packageMap.get(dp.projectId);
                        if (dependPacakge == null || dependPacakge.version < dp.minVersion) {
                            // not found or too old
                            if (!useNew) {
                                // CODE_FAILED is used when the dependency is absent from the map
                                // that was searched, and CODE_DEP_MISSING when the new copy exists
                                // but is still below minVersion.
                                return new CheckResult(packageObj.packageId, dp.projectId, CheckResult.CODE_FAILED, "old null:" + dp.projectId);
                            }
                            Package newPackage = newPackageMap.get(dp.projectId);

                            if (newPackage == null) {
                                return new CheckResult(packageObj.packageId, dp.projectId, CheckResult.CODE_FAILED, "new null:" + dp.projectId);
                            }
                            if (newPackage.version < dp.minVersion) {
                                return new CheckResult(packageObj.packageId, dp.projectId, CheckResult.CODE_DEP_MISSING, "not depend:" + dp.projectId);
                            }
                            // Only dependencies taken from newPackageMap are walked recursively,
                            // and their own dependencies are checked against the same two maps.
                            r = checkDependencies(checkedPackageIds, newPackage, packageMap, newPackageMap, pc);
                            if (r.code != CheckResult.CODE_OK) {
                                return r;
                            }
                        } else {
                            // A dependency already present in packageMap at a sufficient version
                            // is passed to the checker only; its own dependencies are not walked
                            // and its id is not added to the visited set.
                            if (pc != null) {
                                r = pc.check(dependPacakge);
                                if (r.code != CheckResult.CODE_OK) {
                                    return r;
                                }
                            }
                        }
                    }
                    // An empty dependency list also ends here with CODE_OK.
                    r = new CheckResult(packageObj.packageId, null, CheckResult.CODE_OK, "");
                } else {
                    r = new CheckResult(packageObj.packageId, null, CheckResult.CODE_OK, "no dependencies");
                }
            }
        }

        return r;
    }

    /**
     * Maps the ERROR_ constants to report keys; any other code yields an empty key.
     */
    public static String errorKey(int errorCode) {
        String errorKey = "";
        switch (errorCode) {
            case ERROR_PACKAGE_FILE_MD5:
                errorKey = "localpackage_packagefile_md5checkfailed";
                break;
            case ERROR_PATCH_MD5:
                errorKey = "localpackage_download_md5checkfailed_patch";
                break;
            case ERROR_FULL_MD5:
                errorKey = "localpackage_download_md5checkfailed_full";
                break;
        }
        return errorKey;
    }

    /**
     * Extra per-package test supplied by callers of checkDependencies; it is applied to the root,
     * to every package reached through newPackageMap, and to each dependency accepted from
     * packageMap.
     */
    public interface PackageChecker {
        public CheckResult check(Package p);
    }

    /**
     * Runs r on the shared work thread, creating that thread on first use.
     */
    public static void post2(Runnable r) {
        getHandler().post(r);
    }

    public static void postDelayed2(Runnable r, long delay) {
        getHandler().postDelayed(r, delay);
    }

    /**
     * Calling this also starts the work thread if it does not exist yet.
     */
    public static boolean isOnWorkThread() {
        return Thread.currentThread() == getHandler().getLooper().getThread();
    }

    /**
     * volatile so the unsynchronized fast path in getHandler sees a fully built Handler published
     * by another thread.
     */
    private static volatile Handler workHandler = null;

    /**
     * Double-checked locking on the class: concurrent first callers create only one HandlerThread,
     * and later calls return the cached handler without locking; the thread is never quit here.
     */
    public static Handler getHandler() {
        if (workHandler != null) {
            return workHandler;
        }
        synchronized (QPIOUtils.class) {
            if (workHandler == null) {
                HandlerThread t = new HandlerThread(DIR_NAME);
                t.start();
                workHandler = new Handler(t.getLooper());
            }
        }
        return workHandler;
    }


    /**
     * Outcome of a dependency check; checkDependencies itself creates only CODE_OK, CODE_FAILED
     * and CODE_DEP_MISSING, besides whatever a PackageChecker returns.
     */
    public static class CheckResult {

        public static final int CODE_OK = 0;
        public static final int CODE_FAILED = 1;
        public static final int CODE_CHECKED = 2;
        public static final int CODE_DEP_MISSING = 3;
        public static final int CODE_DEP_VERSION = 4;
        public static final int CODE_UNKNOWN = 5;

        public CheckResult(String packageId, String dependencyId, int code, String message) {
            super();
            this.packageId = packageId;
            this.dependencyId = dependencyId;
            this.code = code;
            this.message = message;
        }

        public String packageId;

        public String dependencyId;

        public int code;

        public String message;
    }

    /**
     * Replaces the registered package under its id and merges its resources into ResWizard's live
     * resource map; with cleanOld, resources owned by that id are dropped first and the replaced
     * package's file in ROOT_DIR is deleted.
     */
    static void registerPackage(Package p, Map<String, Resource> newResources, boolean cleanOld) {
        Map<String, Resource> old = ResWizard.getInstance().resources;
        Package po = ResWizard.getInstance().packages.put(p.packageId, p);
        if (cleanOld) {
            // Entries are removed through the iterator because the live map is changed while being
            // traversed; removing through the map would throw ConcurrentModificationException.
            Iterator<Map.Entry<String, Resource>> it = old.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Resource> et = it.next();
                if (p.packageId.equals(et.getValue().hybridID)) {
                    it.remove();
                }
            }
            // deletePackageFile returns false for a null po, and the po != null test keeps the
            // first registration of an id from logging a failed clean.
            if (!deletePackageFile(po, EMPTY_STRING) && po != null) {
                QpLogger.logInfo(TAG, "clean old failed: " + po.packageId);
            }
        }
        StringBuilder sb = new StringBuilder();
        // New resources override entries with the same key from any package, and every override is
        // logged with the previous owner's id.
        for (Map.Entry<String, Resource> et : newResources.entrySet()) {
            Resource ret = old.put(et.getKey(), et.getValue());
            if (ret != null) {
                sb.append("\n").append(ret.hybridID).append(" -> ").append(p.packageId).append(" url=").append(ret.url);
            }

        }
        if (sb.length() > 0) {
            QpLogger.logInfo(TAG, "Resource Repeat By Hand" + sb.toString());
        }
    }
}
