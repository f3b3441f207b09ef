/*
 * Keeps the cut-and-roll bookkeeping for each directory and file in one SharedPreferences file,
 * mirrored in the in-memory map CRDataManager.spData. The singleton constructor loads every stored
 * entry into that map. After that, every getter reads only the map, and every setter goes through
 * putValueToSPWithRefreshData, which updates the map and then queues the preference write. Keys
 * are a directory or file name plus a suffix such as "_files", "_size", "_canSend" or "_curId", so
 * one name owns many entries. A directory's file list is a comma-terminated string with the newest
 * file last.
 */
package com.evsafen.sdk.cutandroll;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.evsafen.sdk.utils.SharedPreferencesUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CRSPManager {
    private static final String TAG = CRSPManager.class.getName();
    private static CRSPManager instance = null;

    // dir
    static final String KEY_CR_DIR = "dirs";
    // base dir
    static final String KEY_BASE_CR_DIR = "baseDir";
    // base dir大小上限 1G
    static final long BASE_DIR_LIMIT = 1024 * 1024 * 1024;
    /**
     * Safety margin used by setDirLimit: a new limit must exceed the directory's current size by
     * more than this 1 MiB.
     */
    private static final long SMALL_LIMIT = 1024 * 1024;
    private static final String SP_NAME = "com_evsafen_sdk_cutannroll_crfileutils_sp";

    /**
     * Static, but assigned only in the constructor, so it stays null until getInstance is first
     * called.
     */
    private static SharedPreferences mPreferences;
    /**
     * Used only by getDirFiles; the synchronized methods lock on the instance instead, so this
     * lock does not exclude them.
     */
    private static final Object sSPLock = new Object();

    private CRSPManager() {
        mPreferences = SharedPreferencesUtil.getPreferences(SP_NAME);
        // From here on the loaded map is the cache that every getter reads, so the preferences
        // must be loaded before any other method runs.
        CRDataManager.spData = (Map<String, Object>) mPreferences.getAll();
    }

    /**
     * Lazy creation; the method is synchronized, so concurrent first calls still build a single
     * instance.
     */
    static synchronized CRSPManager getInstance() {
        if (instance == null) {
            instance = new CRSPManager();
        }
        return instance;
    }

    /**
     * @return 获取base dir name
     */
    synchronized String getBaseDir() {
        // Returns null when no base dir has been stored.
        return (String) CRDataManager.spData.get(KEY_BASE_CR_DIR);
    }

    /**
     * 清除base dir配置
     */
    synchronized void clearBaseDir() {
        // Removes the entry from both the cache and the preferences so the two stay in step.
        CRDataManager.spData.remove(KEY_BASE_CR_DIR);
        mPreferences.edit().remove(KEY_BASE_CR_DIR).apply();
    }

    /**
     * 从SP中取出crDirs   无dir的情况返回null!!!!!!!!!!!!!!
     *
     * @param dirMapName dirMapName
     * @return dirs
     */
    String getCRDir(String dirMapName) {
        if (CRDataManager.spData.containsKey(dirMapName)) {
            return (String) CRDataManager.spData.get(dirMapName);
        } else {
            return null;
        }
    }

    /**
     * Stores the mapping from the directory's map name to its random on-disk name under the map
     * name itself, with no suffix.
     */
    void setCRDir(String dirMapName, String dirRandomName) {
        putValueToSPWithRefreshData(dirMapName, dirRandomName);
    }


    /**
     * 从SP中取出某dir下存储的files   返回dir_rand-1,dir_rand-3...
     *
     * @param dirName dir
     * @return dir_rand-1,dir_rand-3...
     */
    String getDirFiles(String dirName) {
        String key = dirName + "_files";
        synchronized (sSPLock) {
            if (CRDataManager.spData.containsKey(key)) {
                return (String) CRDataManager.spData.get(key);
            } else {
                // An empty string rather than null, so callers can split and concatenate without
                // null checks.
                return "";
            }
        }
    }

    void setDirFiles(String dirName, String files) {
        String key = dirName + "_files";
        putValueToSPWithRefreshData(key, files);
    }

    /**
     * 查询某个文件是否快要满了，如果是，则知道应写入新文件
     *
     * @param dirName dir
     * @return 是否即将满
     */
    synchronized boolean isNearLimit(String dirName) {
        // Set per directory to tell the writer to start a new file; read as false until a value is
        // stored.
        String key = dirName + "_limit_flag";
        if (CRDataManager.spData.containsKey(key)) {
            return (Boolean) CRDataManager.spData.get(key);
        } else {
            return false;
        }
    }

    void setIsNearLimit(String dirName, boolean isNearLimit) {
        String key = dirName + "_limit_flag";
        putValueToSPWithRefreshData(key, isNearLimit);
    }

    /**
     * 将新增加的文件的数据写入SP
     *
     * @param dirName  dir
     * @param fileName file
     */
    void addFileToDir(String dirName, String fileName) {
        String oldFiles = getDirFiles(dirName);
        String targetStr;
        // Both branches give the same result, e.g. old "d-1," plus "d-2" gives "d-1,d-2,"; every
        // entry, including the last, ends with a comma.
        if (oldFiles.equals("")) {
            targetStr = fileName + ",";
        } else {
            targetStr = oldFiles + fileName + ",";
        }
        String key = dirName + "_files";

        putValueToSPWithRefreshData(key, targetStr);
        String key1 = dirName + "_maxFile";
        // Also records the newest file name separately under "_maxFile".
        putValueToSPWithRefreshData(key1, fileName);
    }

    /**
     * 读取某dir下的可发送的file列表
     *
     * @param dirName dir
     * @return fileList
     */
    String[] getDirCanSendFiles(String dirName) {
        String dir_files = getDirFiles(dirName);//dir_files
        // split drops trailing empty strings, so "d-1,d-2," yields ["d-1","d-2"].
        String[] localFilesSet = dir_files.split(",");//dir_files.list
        Log.i(TAG, "所有文件长度：" + localFilesSet.length);
        int length = localFilesSet.length;
        if (length != 0) {
            // Only the newest (last) file is checked; older files are treated as sendable. If the
            // newest has no true "_canSend" flag, it is dropped, e.g. ["d-1","d-2"] becomes
            // ["d-1"].
            if (getFileCanSendByFile(localFilesSet[length - 1])) {
                Log.i(TAG, "所有文件可发送");
            } else {
                String[] tempSet = new String[length - 1];
                System.arraycopy(localFilesSet, 0, tempSet, 0, length - 1);
                localFilesSet = tempSet;
                Log.i(TAG, "最大文件不可发送，返回的可发送文件长度：" + localFilesSet.length);
            }
        }
        return localFilesSet;
    }

    /**
     * 获得某个Dir文件中当前已经用到的Id号
     *
     * @param dirMapName
     * @return id
     */
    synchronized long getDirCurId(String dirMapName) {
        long curId = 0;
        String key = dirMapName + "_curId";
        if (CRDataManager.spData.containsKey(key)) {
            // The cast to long matches refreshDirCurId, which stores a Long; the id is 0 when none
            // is stored.
            curId = (long) CRDataManager.spData.get(key);
        }
        return curId;
    }

    /**
     * 获取最大的文件
     *
     * @param dirMapName
     * @return
     */
    String getMaxFile(String dirMapName) {
        String[] localFiles = getDirFiles(dirMapName).split(",");
        int length = localFiles.length;
        // With no files, split returns one empty element, so this yields "" rather than null;
        // getMaxFileCanSendByDir's isEmpty check covers both.
        return length == 0 ? null : localFiles[length - 1];
    }

    /**
     * 返回最大的文件是否可以发送了
     *
     * @param dirMapName
     * @return
     */
    boolean getMaxFileCanSendByDir(String dirMapName) {
        String maxFileName = getMaxFile(dirMapName);
        return !(TextUtils.isEmpty(maxFileName)) && getFileCanSendByFile(maxFileName);
    }

    /**
     * 判断某个dir的文件是否可以读取
     *
     * @param fileName
     * @return
     */
    synchronized boolean getFileCanSendByFile(String fileName) {
        boolean canSend = false;
        String key = fileName + "_canSend";
        if (CRDataManager.spData.containsKey(key)) {
            // A file is sendable only if a true flag was stored, either by resetFileSize on
            // reaching the size limit or by setMaxFileCanSend.
            canSend = (boolean) CRDataManager.spData.get(key);
        }
        return canSend;
    }

    void setMaxFileCanSend(String maxFile, boolean isFull) {
        String key = maxFile + "_canSend";
        putValueToSPWithRefreshData(key, isFull);
    }

    /**
     * 更新Dir中当前可用到的id
     *
     * @param dirMapName
     * @param curId
     */
    void refreshDirCurId(String dirMapName, long curId) {
        String key = dirMapName + "_curId";
        putValueToSPWithRefreshData(key, curId);
    }

    /**
     * 返回一个file文件中已经写入的大小
     *
     * @param fileName
     * @return
     */
    private synchronized int getFileSize(String fileName) {
        int size = 0;
        String key = fileName + "_size";
        if (CRDataManager.spData.containsKey(key)) {
            // Read as int because resetFileSize stores the size as an Integer.
            size = (int) CRDataManager.spData.get(key);
        }
        return size;
    }


    /**
     * 更新file已写入的大小
     *
     * @param dirName
     * @param fileName
     * @param append
     */
    void resetFileSize(String dirName, String fileName, int append) {
        int oldFileSize = getFileSize(fileName);
        // The size grows by append. For example, stored 8 plus append 3 gives 11, and with the
        // default limit of 10 the check below marks the file sendable.
        oldFileSize += append;
        String key = fileName + "_size";
        putValueToSPWithRefreshData(key, oldFileSize);
        //判断是否达到文件上限，达到则设置为可读取.
        int dirFileSize = getDirFileSize(dirName);
        // Compared against the per-directory "_fileSize" value, which is 10 when none is stored.
        // The flag is only ever set here, never cleared.
        if (oldFileSize >= dirFileSize) {
            setMaxFileCanSend(fileName, true);
        }
    }

    /**
     * 返回dir文件的类型
     *
     * @param mapDirName
     * @return
     */
    synchronized CRHelper.CRType getDirType(String mapDirName) {
        CRHelper.CRType type;
        String key = mapDirName + "_type";
        if (CRDataManager.spData.containsKey(key)) {
            int typeInt = (int) CRDataManager.spData.get(key);
            // Stored as an int, with 0 meaning STRIP and any other value SIZE; a directory with no
            // stored type defaults to STRIP.
            type = typeInt == 0 ? CRHelper.CRType.STRIP : CRHelper.CRType.SIZE;
        } else {
            type = CRHelper.CRType.STRIP;
        }
        return type;
    }

    /**
     * 设置dir文件的类型
     *
     * @param mapDirName
     * @param type
     */
    void setDirType(String mapDirName, CRHelper.CRType type) {
        String key = mapDirName + "_type";
        putValueToSPWithRefreshData(key, type == CRHelper.CRType.STRIP ? 0 : 1);
    }

    void setDirThrowType(String mapDirName, CRHelper.UpperLimitThrowType type) {
        String key = mapDirName + "_throwType";
        // Encoding is 0 for THROW_NEW and 1 for THROW_OLD; getDirThrowType reads any non-zero
        // value as THROW_OLD and a missing one as THROW_NEW.
        putValueToSPWithRefreshData(key, type == CRHelper.UpperLimitThrowType.THROW_NEW ? 0 : 1);
    }

    synchronized CRHelper.UpperLimitThrowType getDirThrowType(String mapDirName) {
        CRHelper.UpperLimitThrowType type;
        String key = mapDirName + "_throwType";
        if (CRDataManager.spData.containsKey(key)) {
            type = (int) CRDataManager.spData.get(key) == 0 ?
                    CRHelper.UpperLimitThrowType.THROW_NEW : CRHelper.UpperLimitThrowType.THROW_OLD;
        } else {
            type = CRHelper.UpperLimitThrowType.THROW_NEW;
        }
        return type;
    }


    /**
     * 针对文件数量类型，设置文件数量
     *
     * @param mapDirName
     * @param length
     */
    void setDirFileSize(String mapDirName, int length) {
        String key = mapDirName + "_fileSize";
        putValueToSPWithRefreshData(key, length);
    }

    private synchronized int getDirFileSize(String mapDirName) {
        String key = mapDirName + "_fileSize";
        if (CRDataManager.spData.containsKey(key)) {
            return (int) CRDataManager.spData.get(key);
        } else {
            // Default used when setDirFileSize was never called for this directory.
            return 10;
        }
    }


    /**
     * 设置文件大小上限
     *
     * @param dirName dir name
     * @param limit   limit
     * @return 成功 / 失败
     */
    boolean setDirLimit(String dirName, long limit) {
        // For example, with a current size of 5 MiB, a 6 MiB limit gives 6 ≤ 5 + 1 and is
        // rejected; the reason goes to CRErrorHelper and false is returned.
        if (limit <= getDirCurSize(dirName) + SMALL_LIMIT) {
            CRErrorHelper.getInstance().save("设置上限小于当前文件夹大小＋1M");
            return false;
        }
        // Capped by the base dir's own limit. If getBaseDir returns null, the key becomes
        // "null_limit" through string concatenation and the 1 GiB default applies.
        if (limit > getDirLimit(getBaseDir())) {
            CRErrorHelper.getInstance().save("设置上限大于总目录大小");
            return false;
        }
        String key = dirName + "_limit";
        putValueToSPWithRefreshData(key, limit);
        return true;
    }

    /**
     * 返回文件上限
     *
     * @param baseDirName base dir
     * @return limit
     */
    synchronized long getDirLimit(String baseDirName) {
        // Directories with no stored "_limit" fall back to 1 GiB.
        long dirLimit = BASE_DIR_LIMIT;
        String key = baseDirName + "_limit";
        if (CRDataManager.spData.containsKey(key)) {
            dirLimit = (long) CRDataManager.spData.get(key);
        }
        return dirLimit;
    }

    /**
     * 添加数据时更新目录大小
     *
     * @param dirName dir
     * @param size    文件大小
     */
    void refreshDirSizeOnAdd(String dirName, long size) {
        long oldCurSize = getDirCurSize(dirName);
        // Read-then-write of the running total in "_curSize"; removeFileOnlyOperateSp subtracts in
        // the same way.
        setDirCurSize(dirName, oldCurSize + size);
    }

    void setDirCurSize(String dirName, long size) {
        String key = dirName + "_curSize";
        putValueToSPWithRefreshData(key, size);
    }

    synchronized long getDirCurSize(String dirName) {
        long size = 0;
        String key = dirName + "_curSize";
        if (CRDataManager.spData.containsKey(key)) {
            size = (long) CRDataManager.spData.get(key);
        }
        return size;
    }

    void setDirItemId(String mapDirName, int curID) {
        // An int cannot exceed Integer.MAX_VALUE, so only an id equal to it is wrapped back to 0.
        if (curID >= Integer.MAX_VALUE) {
            curID = 0;
        }
        String key = mapDirName + "_item_id";
        putValueToSPWithRefreshData(key, curID);
    }

    synchronized int getDirItemId(String mapDirName) {
        int dirItemId = 0;
        String key = mapDirName + "_item_id";
        if (CRDataManager.spData.containsKey(key)) {
            dirItemId = (int) CRDataManager.spData.get(key);
        }
        return dirItemId;
    }

    void addIdToFile(String file, int id) {
        // The set returned may be the same instance held in spData, so it is copied before adding
        // and the cached value only changes when the copy is written back.
        Set<String> idsSet = new HashSet<>(getIdsFromFile(file));
        // Ids are kept as strings because a String set is the only set type SharedPreferences
        // stores.
        idsSet.add(id + "");
        String key = file + "_ids";
        // The copy is a HashSet, whose class name matches the "java.util.HashSet" case in
        // putValueToSPWithRefreshData.
        putValueToSPWithRefreshData(key, idsSet);
    }

    synchronized Set<String> getIdsFromFile(String file) {
        Set<String> idStrs;
        String key = file + "_ids";
        if (CRDataManager.spData.containsKey(key)) {
            // Returns the set held in the cache itself, so callers that change it must copy it
            // first, as addIdToFile and addDeleteErrorFile do.
            idStrs = (Set<String>) CRDataManager.spData.get(key);
        } else {
            idStrs = new HashSet<>();
        }
        return idStrs;
    }


    /**
     * 将一个file下的所有的id使用","拼接，返回字符串
     *
     * @param file
     * @return
     */
    String idsFromFileToString(String file) {
        String idsStr;
        Set<String> idsFromFile = getIdsFromFile(file);
        StringBuilder sb = new StringBuilder();
        if (idsFromFile.size() == 0) {
            idsStr = "";
        } else {
            // Order follows HashSet iteration, not insertion. {"3","7"} gives "3,7," and the last
            // comma is then removed.
            for (String s : idsFromFile) {
                sb.append(s + ",");
            }
            sb.deleteCharAt(sb.length() - 1);//删除最后一个","
            idsStr = sb.toString();
        }
        return idsStr;
    }

    void addDeleteErrorFile(String dirName, String file) {
        // Same copy-then-write pattern as addIdToFile, so the cached set changes only through
        // putValueToSPWithRefreshData.
        Set<String> errorFiles = new HashSet<>(getDeleteErrorFile(dirName));
        errorFiles.add(file);
        String key = dirName + "_delete_error_file";
        putValueToSPWithRefreshData(key, errorFiles);
    }

    synchronized Set<String> getDeleteErrorFile(String dirName) {
        String key = dirName + "_delete_error_file";
        Set<String> errorFiles;
        if (CRDataManager.spData.containsKey(key)) {
            errorFiles = (Set<String>) CRDataManager.spData.get(key);
        } else {
            errorFiles = new HashSet<>();
        }
        return errorFiles;
    }

    void removeFile(String dirName, String file, long size, boolean doDelete) {
        Log.i(TAG, "清除文件结束:" + dirName + "/" + file);

        // A failed delete is only logged; the bookkeeping below is removed either way.
        if (!doDelete) {
            CRErrorHelper.getInstance().save("删除文件失败" + "dirName:" + dirName + ",fileName:" + file);
        }

        removeFileOnlyOperateSp(dirName, file, size);
    }

    void removeFileOnlyOperateSp(String dirName, String file, long size) {
        String dirFiles = CRHelper.spManager.getDirFiles(dirName);
        // Uses a substring test, then removes "file," from the list. For example, "d-1,d-2,"
        // without "d-1" becomes "d-2,".
        if (dirFiles.contains(file)) {
            Log.i(TAG, "清除文件成功" + file);
            String beforeFiles = dirFiles;
            Log.i(TAG, "删除前 files" + beforeFiles);
            dirFiles = dirFiles.replace(file + ",", "");
            Log.i(TAG, "删除后 newFiles " + dirFiles + ",而" + beforeFiles);
            CRHelper.spManager.setDirFiles(dirName, dirFiles);
            long oldCurSize = CRHelper.spManager.getDirCurSize(dirName);
            // The file's size is subtracted from the directory total so later setDirLimit checks
            // see the freed space.
            long curSize = oldCurSize - size;
            CRHelper.spManager.setDirCurSize(dirName, curSize);
        } else {
            CRErrorHelper.getInstance()
                    .save("移除文件时SP保存的目录文件中没有此文件" + dirName
                            + ",fileName:" + file);
        }
    }

    synchronized long getExtId(String dirName) {
        String key = dirName + "_extId";
        if (CRDataManager.spData.containsKey(key)) {
            return (long) CRDataManager.spData.get(key);
        } else {
            return 0;
        }
    }

    void setExtId(String dirName, long id) {
        // Wraps at the int maximum even though the id is a long, keeping it within int range.
        if (id >= Integer.MAX_VALUE) {
            id = 0;
        }
        String key = dirName + "_extId";
        putValueToSPWithRefreshData(key, id);
    }

    /**
     * 内存＋SpF同步更新
     *
     * @param key
     * @param value
     */
    synchronized void putValueToSPWithRefreshData(String key, Object value) {
        // The cache is updated before the type check, so a value of an unsupported type stays in
        // memory but is not persisted. A null value is put and then throws NullPointerException at
        // getClass.
        CRDataManager.spData.put(key, value);
        String name = value.getClass().getName();
        // The switch matches the exact runtime class name, so other Set implementations such as
        // LinkedHashSet fall to the default branch. apply() writes to disk asynchronously.
        switch (name) {
            case "java.lang.Boolean":
                mPreferences.edit().putBoolean(key, (Boolean) value).apply();
                break;
            case "java.lang.Integer":
                mPreferences.edit().putInt(key, (Integer) value).apply();
                break;
            case "java.lang.String":
                mPreferences.edit().putString(key, (String) value).apply();
                break;
            case "java.lang.Float":
                mPreferences.edit().putFloat(key, (Float) value).apply();
                break;
            case "java.lang.Long":
                mPreferences.edit().putLong(key, (Long) value).apply();
                break;
            case "java.util.HashSet":
                mPreferences.edit().putStringSet(key, (Set<String>) value).apply();
                break;
            default:
                CRErrorHelper.getInstance().save("使用sharedPreferences存储一个错误的类型" + name);
                break;
        }
    }
}
