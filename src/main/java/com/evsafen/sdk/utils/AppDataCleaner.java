/*
 * Deletes app-owned directories on internal and external storage through one recursive helper,
 * deleteRecursively, which every clean method except cleanDatabaseByName calls with a root
 * directory and a FilenameFilter. The filter only decides which children of a directory are
 * visited and removed; deletion of the directory itself is still attempted afterwards. Because
 * File.delete removes a directory only when it is empty, any entry the filter rejects keeps its
 * parent directory, and every ancestor above it, in place.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

public class AppDataCleaner {

    private static final String TAG = "ClearApplicatonDataUtil";

    /**
     * Works depth first: children are deleted before their directory, so the directory can be
     * empty by the time its own delete runs. A null or missing file is ignored, and delete results
     * are not checked, so a failed delete passes silently.
     */
    public static void deleteRecursively(File file, FilenameFilter filter) {
        if (file != null && file.exists()) {
            Log.d(TAG, "deleteFile:" + file.getPath());
            if (file.isDirectory()) {
                // listFiles returns null when the directory cannot be read; that case falls
                // through to a plain delete attempt, the same as an empty listing.
                File[] childs = file.listFiles(filter);

                if (childs == null || childs.length == 0) {
                    file.delete();
                } else {
                    for (File child : childs) {
                        deleteRecursively(child, filter);
                    }
                    file.delete();
                }
            } else {
                file.delete();
            }
        }
    }

    /**
     * 清除应用内部缓存(cache 目录)
     * <p/>
     * TODO 高危操作，必须确保你知道你删除的是什么文件，且三思而后行
     */
    public static void cleanInternalCache(Context context, FilenameFilter filter) {
        Log.d(TAG, "cleanInternalCache");

        File cacheDir = context.getCacheDir();
        deleteRecursively(cacheDir, filter);
    }

    /**
     * 清除应用内部数据库(databases 目录)
     * <p/>
     * TODO 高危操作，必须确保你知道你删除的是什么文件，且三思而后行
     */
    public static void cleanDatabases(Context context, FilenameFilter filter) {
        Log.d(TAG, "cleanDatabases");
        // The databases directory is located as a sibling of the files directory, under their
        // shared parent.
        File dbDirFile = new File(context.getFilesDir().getParent() + "/databases");

        deleteRecursively(dbDirFile, filter);
    }

    /**
     * TODO 高危操作，必须确保你知道你删除的是什么文件，且三思而后行
     */
    public static void cleanSharedPreferences(Context context, FilenameFilter filter) {
        Log.d(TAG, "cleanSharedPreference");

        // Uses the same sibling-of-files lookup as cleanDatabases, here for shared_prefs.
        File prefDirFile = new File(context.getFilesDir().getParent() + "/shared_prefs");
        deleteRecursively(prefDirFile, filter);
    }

    /**
     * TODO 高危操作，必须确保你知道你删除的是什么文件，且三思而后行
     */
    public static void cleanDatabaseByName(Context context, String filter) {
        Log.d(TAG, "cleanDatabaseByName");

        // Deletes a single database through Context.deleteDatabase instead of the file walk; the
        // parameter named filter is the database name, not a pattern.
        context.deleteDatabase(filter);
    }

    /**
     * TODO 高危操作，必须确保你知道你删除的是什么文件，且三思而后行
     */
    public static void cleanFiles(Context context, FilenameFilter filter) {
        Log.d(TAG, "cleanFiles");

        deleteRecursively(context.getFilesDir(), filter);
    }

    /**
     * 清除应用内部所有数据(保留 lib 目录)
     * <p/>
     * TODO 高危操作，必须确保你知道你删除的是什么文件，且三思而后行
     */
    public static void cleanInternalData(Context context) {
        Log.d(TAG, "CleanInternalData");

        final File dataDir = context.getFilesDir().getParentFile();
        deleteRecursively(dataDir, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only direct children of dataDir are screened, and in any deeper directory every
                // name passes. So dataDir/lib is skipped, while an entry named lib inside
                // dataDir/files is still deleted. dataDir itself survives because lib remains
                // inside it.
                if (!dir.getPath().equals(dataDir.getPath())) return true;
                if ("lib".equals(name)) return false;
                return true;
            }
        });
    }

    /**
     * 清除外部cache下的内容(getExternalCacheDir)
     * <p/>
     * TODO 高危操作，必须确保你知道你删除的是什么文件，且三思而后行
     */
    public static void cleanExternalCache(Context context, FilenameFilter filter) {
        Log.d(TAG, "cleanExternalCache");

        // The external cache is touched only while external storage reports MEDIA_MOUNTED;
        // getExternalCacheDir can still return null, and deleteRecursively ignores that.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteRecursively(context.getExternalCacheDir(), filter);
        }
    }

    /**
     * 清除外部数据目录下的内容(getExternalCacheDir 的上级目录)
     * <p/>
     * TODO 高危操作，必须确保你知道你删除的是什么文件，且三思而后行
     */
    public static void cleanExternalData(Context context, FilenameFilter filter) {
        Log.d(TAG, "cleanExternalData");

        // The null check is needed because getParentFile is called on the result. The parent is
        // the app's external data directory, so this removes the cache directory and everything
        // beside it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && context.getExternalCacheDir() != null) {

            deleteRecursively(context.getExternalCacheDir().getParentFile(), filter);
        }
    }
}
