/*
 * Keeps a private directory of resource package files and loads them into in-memory maps of
 * packages and URL-keyed resources. When the manager reports an installed download, scanPackages
 * first promotes finished .tmp files to their final names. It then reads every file whose name
 * matches a key in the manager's preferences. parsePackageSource decodes the format: a "qp"
 * marker, a little-endian header length, a JSON header, then file bodies located by offset and
 * length. replaceAssetPackage copies a bundled asset package over the private copy when the asset
 * is newer, updating preferences and the shared maps under ResWizardManager.resourceLock.
 */
package com.obdetro.reswizard.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.core.model.Resource;
import com.evsafen.sdk.utils.JsonUtil;
import com.evsafen.sdk.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

class PackageScanManager {
    private static final String cacheDirName = "reswizard";

    final File packageDir;
    public final static String logTag = "PackageScanManager";

    PackageScanManager(Context context) {
        // Mode 0 is MODE_PRIVATE; getDir creates the directory if it is absent, and package files
        // sit directly in it, each named by its package id.
        packageDir = context.getDir(cacheDirName, 0);
    }

    void scanPackages(Map<String, Package> dataPackages, Map<String, Resource> dataResources) {

        //只要安装了下载文件就去检查替换
        if (ResWizardManager.getInstance().downloadInstalled) {
            //先替换所有刚刚下载而且没消化的准备下载文件
            replaceUpdateFiles();
        }
        // Replacement runs before scanning, so a freshly downloaded package is read instead of the
        // old file it supersedes.
        scanAvailablePackages(dataPackages, dataResources);
    }

    private void replaceUpdateFiles() {
        StringBuilder sb = new StringBuilder("replaceUpdateFile()");
        File[] da;
        da = packageDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".tmp");
            }
        });

        // listFiles returns null when the directory cannot be listed; in that case only the log
        // marker is written.
        if (da == null) {
            LogUtil.debug("QP>PackageScanManager", sb.toString());
        } else {
            for (File f : da) {
                String fileName = f.getName();
                // Drops the four-character ".tmp" suffix, e.g. "proj.tmp" becomes "proj", the name
                // the scan looks up.
                String targetFileName = fileName.substring(0, fileName.length() - 4);

                File targetPackageFile = getPackageFile(targetFileName);
                if (targetPackageFile.exists()) {
                    ResWizardUtils.deleteFile(targetPackageFile, String.format("replaceDownloadedPackageFile(): Cannot delete exist old file %s", targetFileName));
                }
                ResWizardUtils.renameFile(f, targetPackageFile, String.format("replaceDownloadedPackageFile(): Cannot rename %s to %s", fileName, targetFileName));
                sb.append(" ").append(targetPackageFile.getName());
            }
            LogUtil.info("QP>PackageScanManager", sb.toString());
            LogUtil.record("QPPackage", sb.toString());
        }
    }

    /**
     * 扫描全部已经下载到本地的包文件，并读入内存
     */
    private void scanAvailablePackages(Map<String, Package> outPackages, Map<String, Resource> outResources) {
        StringBuilder sb = new StringBuilder("scanAllAvailablePackage()");
        // Preference keys are package ids and their values are md5 strings, as written by
        // replaceAssetPackage and read back in parsePackageSource. Only ids present in preferences
        // are scanned, whatever other files the directory holds.
        Map<String, ?> allExistPackages = ResWizardManager.getInstance().storage.getPreferences().getAll();
        if (allExistPackages == null) {
            LogUtil.debug("QP>PackageScanManager", sb.toString());
            LogUtil.record("QPPackage", sb.toString());
            return;
        }
        for (Map.Entry<String, ?> entry : allExistPackages.entrySet()) {
            String packageName = entry.getKey();
            File f = getPackageFile(packageName);
            if (f.isFile()) {//如果指定名字的文件存在
                // readPackageFile returns null for a malformed or unreadable file, so such a file
                // is skipped without stopping the scan.
                Package pack = readPackageFile(outResources, packageName);
                if (pack != null) {
                    // The map key is the packageId read from the header, not the preference key
                    // used to locate the file.
                    outPackages.put(pack.packageId, pack);
                    sb.append(" ").append(pack.packageId).append(":").append(pack.version);
                }
            }
        }
        LogUtil.debug("QP>PackageScanManager", sb.toString());
        LogUtil.record("QPPackage", sb.toString());
    }

    /**
     * Models the JSON header. Unknown fields are ignored, the JSON key hybridid fills projectID,
     * and each file's sl holds "offset,length" of its bytes measured from the end of the header.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class PackageInfo {
        @JsonProperty("hybridid")
        public String projectID;
        public int version;

        public static class RawFileInfo {
            public String url;
            public String md5;
            public String sl;
        }

        public List<RawFileInfo> files;
    }

    Package readPackageFile(@Nullable Map<String, Resource> outResources, String fileName) {
        Package pack = null;

        File f = getPackageFile(fileName);
        if (f.isFile()) {//如果指定名字的文件存在
            try {
                Source fileSource = Okio.source(f);
                pack = parsePackageSource(outResources, fileSource, f.getName());
            } catch (FileNotFoundException e) {
                //Unreachable!
            }
        }
        return pack;
    }

    private Package parsePackageSource(@Nullable Map<String, Resource> outResources, Source fileSource, @Nullable String fileName) {
        BufferedSource source = null;
        Package result = null;
        try {
            source = Okio.buffer(fileSource);//获取输入流读取header
            // Any first two bytes other than "qp" make the method log and return null.
            String header = source.readString(2, Charset.forName("UTF-8"));
            if (!header.equals("qp")) {
                String errorMsg = ("Not a valid qp file: " + (fileName == null ? "null" : fileName));
                LogUtil.info("QP>PackageScanManager", errorMsg);
                LogUtil.record("QPPackage", errorMsg);
                return null;
            }
            // The header length is a 4-byte little-endian int that follows the marker.
            int headerLength = source.readIntLe();
            String headerJson = source.readString(headerLength, Charset.forName("UTF-8"));
            // Bodies start after the 2-byte marker, the 4-byte length and the header. For example,
            // a 100-byte header gives fileOffset 106, and sl "10,50" then maps to offset 116 with
            // length 50.
            int fileOffset = headerLength + 4 + 2;
            PackageInfo info = JsonUtil.getObjectMapper().readValue(headerJson, PackageInfo.class);
            for (PackageInfo.RawFileInfo rawFileInfo : info.files) {
                String[] p = rawFileInfo.sl.split(",");
                int offset = fileOffset + Integer.parseInt(p[0]);
                int length = Integer.parseInt(p[1]);
                String url = ResWizardUtils.normalizeUrl(rawFileInfo.url);
                // Each resource points at the file named by the header's project id in packageDir,
                // not at the parsed source. For an asset, it therefore refers to the copy that
                // replaceAssetPackage writes afterwards.
                Resource resource = new Resource(
                        url,
                        rawFileInfo.md5,
                        offset,
                        length,
                        getPackageFile(info.projectID).getAbsolutePath(),
                        info.projectID);
                Resource existResource = null;
                if (outResources != null) {
                    // A duplicate URL replaces the earlier resource in the map; the previous entry
                    // returned by put is only logged.
                    existResource = outResources.put(url, resource);
                }
                if (existResource != null) {
                    String errorMsg = "Repeat key from source!!" +
                            "url=" + existResource.url +
                            "two projectID: " + info.projectID + "___" + existResource.hybridID;
                    LogUtil.info("QP>PackageScanManager", errorMsg);
                    LogUtil.record("QPPackage", errorMsg);
                }
            }

            // The md5 stored in preferences for this project becomes the package md5; the other
            // fields are fixed defaults, not values read from the file.
            result = new Package(info.projectID, info.version,
                    false,
                    ResWizardManager.getInstance().storage.getPreferences().getString(info.projectID, null),
                    -1, -1,
                    null, null, 0,
                    "", false);
            return result;
        } catch (Exception e) {
            String errorMsg = String.format(
                    "%s while scan package file %s. e message: %s",
                    e.getClass().getName(), (fileName == null ? "null" : fileName), e.getMessage());
            LogUtil.info("QP>PackageScanManager", errorMsg);
            LogUtil.record("QPPackage", errorMsg);
        } finally {
            // The buffered source wraps the caller's Source, so closing it here also closes the
            // underlying file or asset stream.
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                }
            }
        }
        return result;

    }

    /**
     * 从资源包中解析资源包，并覆盖旧文件，等同于替换包的版本
     *
     * @param path 资源包路径
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Nullable
    void replaceAssetPackage(final String path) {
        AssetManager assetManager = ResWizardUtils.getAssetManager();

        BufferedSink out = null;
        Package newPackage = null;
        try {
            //从assets目录读入数据
            InputStream assetInputStream = assetManager.open(path);

            //解析数据，获得Package对象以及最新版本
            Map<String, Resource> rs = new HashMap<>();
            // This parse consumes the asset stream and fills rs with the asset's resources, each
            // already pointing at the private file path for its package id.
            newPackage = parsePackageSource(rs, Okio.source(assetInputStream), path);
            if (newPackage == null) {
                String errorMsg = "Cannot read asset from path " + path;
                LogUtil.info("QP>PackageScanManager", errorMsg);
                LogUtil.record("QPPackage", errorMsg);
                return;
            }
            final String hybridID = newPackage.packageId;
            File outputFile = getPackageFile(hybridID);

            Package oldPackage = null;
            Map<String, Package> packages = ResWizardManager.instance.packages;
            if (packages != null) {
                oldPackage = packages.get(hybridID);
                // The asset is ignored when a loaded package with the same id has an equal or
                // higher version; e.g. with loaded 5 and asset 5, the existing file is kept.
                if (oldPackage != null &&
                        oldPackage.version >= newPackage.version) {
                    //要替换的包不是新包，忽略之。
                    return;
                }
            }

            //这个包没下载过，或者需要替换它之前下载过的包
            //新建一个更新数据信息
            BufferedSource md5Source = Okio.buffer(Okio.source(assetManager.open(path + "md5")));
            // The md5 comes from a sibling asset named by appending "md5" to the path, e.g.
            // "pkg.qp" pairs with "pkg.qpmd5".
            String md5 = md5Source.readString(Charset.forName("UTF-8"));
            md5Source.close();

            // The new package record copies the parsed fields but takes its md5 from the md5 asset
            // rather than from preferences.
            Package finalNewPackage = new Package(newPackage.packageId, newPackage.version,
                    newPackage.force,
                    md5,
                    newPackage.length,
                    newPackage.type,
                    newPackage.patchUrl,
                    newPackage.url,
                    newPackage.timeout,
                    newPackage.updateMessage,
                    newPackage.notify);

            //更新设置信息的版本记录
            ResWizardManager.getInstance().storage.getPreferences().edit().putString(hybridID, md5).commit();

            //准备替换文件，删除原文件
            if (outputFile.isFile()) {
                ResWizardUtils.deleteFile(outputFile,
                        String.format("Cannot delete old package %s while replacing asset", outputFile.getName()));
            }

            //拷贝数据到私有目录中
            assetInputStream = assetManager.open(path);
            // The asset is opened again because parsing consumed the first stream. The copy goes
            // to the file named by the package id, the same path stored in each resource.
            out = Okio.buffer(Okio.sink(outputFile));
            out.writeAll(Okio.source(assetInputStream));
            out.flush();

            //取消之前已经读取了的旧资源(可以多次读取Asset资源包,但必须取消之前读取的旧资源,再读取新资源)
            ResWizardManager.instance.packages.put(hybridID, finalNewPackage);
            // Resource changes happen under resourceLock. Old entries for this id are removed only
            // when a package with that id was already loaded, and then the asset's resources are
            // merged in, overwriting any same-URL entry from another package.
            synchronized (ResWizardManager.resourceLock) {
                String message = "handleAssetPackage():[REPLACE] " + finalNewPackage.fingerPrint();
                LogUtil.info("QP>PackageScanManager", message);
                LogUtil.record("QPPackage", message);

                Map<String, Resource> resources = ResWizardManager.instance.resources;
                if (resources == null) {//还没读入过任何资源，直接保存新的资源
                    // When no resources have been loaded yet, the freshly parsed map itself
                    // becomes the shared map.
                    ResWizardManager.instance.resources = rs;
                } else {//已经读入过资源
                    if (oldPackage != null) {
                        Iterator<Map.Entry<String, Resource>> iterator = resources.entrySet().iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().getValue().hybridID.equals(hybridID)) {
                                iterator.remove();
                            }
                        }
                    }
                    resources.putAll(rs);
                }
                ResWizardManager.instance.packages.put(hybridID, finalNewPackage);
            }
        } catch (IOException e) {
            String errorMsg = "Error while loading asset:" + e.getClass().getName() + ": " + e.getMessage();
            LogUtil.info("QP>PackageScanManager", errorMsg);
            LogUtil.record("QPPackage", errorMsg);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    File getPackageFile(String fileName) {
        // Joins the directory path and the name with "/", so fileName must be a bare name such as
        // a package id.
        return new File(packageDir.getAbsolutePath() + "/" + fileName);
    }
}
