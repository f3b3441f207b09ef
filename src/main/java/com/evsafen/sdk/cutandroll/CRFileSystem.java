/*
 * Stores data records under a randomly named base directory in the app's external files area, with
 * one randomly named subdirectory per logical directory name and randomly named files inside each.
 * Directory names, file names, the current write file, sendable files, sizes and limits are kept
 * in spManager, and changes are reported through mFileOperateListener, so the instance must come
 * from getInstance before use. saveData appends each record as a 4-byte id, a 4-byte length and
 * the payload, with both integers big-endian. read and readCanSend parse that layout back, and
 * clear deletes the oldest sendable files.
 */
package com.evsafen.sdk.cutandroll;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import static com.evsafen.sdk.cutandroll.CRDataManager.mFileOperateListener;
import static com.evsafen.sdk.cutandroll.CRHelper.spManager;

/**
 * Desc : 文件管理
 */
@SuppressWarnings("unused")
class CRFileSystem {

    private static final String TAG = CRFileSystem.class.getName();
    /**
     * One mebibyte of headroom: isUpperLimit flags a directory as near its limit once this much or
     * less remains.
     */
    private static final int M_ONE = 1024 * 1024;
    /**
     * Largest payload length read accepts for one record; a larger stored length ends parsing of
     * that file.
     */
    private static final int SINGLE_LOG_SIZE_LIMIT = 10 * 1024 * 1024;
    /**
     * Widths of the record header fields: every record starts with LEN_ID id bytes, then LEN_SIZE
     * length bytes.
     */
    static final int LEN_ID = 4;
    static final int LEN_SIZE = 4;
    private static final int BUFFER_SIZE = 1024;
    /**
     * Once this many tries are used up, the last generated name is used even if it failed.
     */
    private static final int MAX_CREATE_TIMES = 10; //生成随机文件名循环的最大次数

    private static CRFileSystem instance = null;

    /**
     * Root for all logical directories, set by initBaseDir; its name is also the key for the total
     * size and limit in spManager.
     */
    private static File baseDirFile;
    /**
     * Cache from logical directory name to its File, filled lazily by createCRDir; the constructor
     * resets it even though it is static.
     */
    private static Map<String, File> crDirFiles; //没有用到的目录不会在这个里面

    private static CRErrorHelper sErrorHelper = CRErrorHelper.getInstance();
    private WeakReference<Context> mContext;

    /**
     * Runs initBaseDir right away, which calls mContext.get(), so the context must still be
     * reachable here.
     */
    private CRFileSystem(Context context) {
        mContext = new WeakReference<>(context);
        crDirFiles = new HashMap<>();
        spManager = CRSPManager.getInstance();
        initBaseDir();
    }

    /**
     * Only the first caller's context is used; the context argument of later calls is ignored.
     */
    static synchronized CRFileSystem getInstance(Context context) {
        if (instance == null) {
            instance = new CRFileSystem(context);
        }
        return instance;
    }

    /**
     * With no stored name, it generates names until checkDir succeeds or MAX_CREATE_TIMES is
     * reached, then reports the chosen name. If the directory for a stored name cannot be made, it
     * clears the stored name and calls itself again.
     */
    private void initBaseDir() {
        File dir = mContext.get().getExternalFilesDir(null);
        String baseDirName = spManager.getBaseDir();
        if (TextUtils.isEmpty(baseDirName)) {
            File file;
            int i = 0;
            do {
                baseDirName = getRandomFileName();
                file = new File(dir, baseDirName);
            } while (!checkDir(file) && ++i < MAX_CREATE_TIMES);
            Log.i(TAG, "滚动根目录创建成功");
            baseDirFile = file;
            mFileOperateListener.onBaseDirInit(baseDirName);
        } else {
            baseDirFile = new File(dir, baseDirName);
            if (!checkDir(baseDirFile)) {
                sErrorHelper.saveErrorFromNative("滚动跟目录创建失败，重新创建！");
                spManager.clearBaseDir();
                initBaseDir();
            }
            Log.i(TAG, "sp中存在根目录");
        }
    }

    /**
     * Reuses the name stored for mapDirName, or generates a new one and reports it through
     * onDirCreate; either way the result is cached. A stored name is not checked on disk here.
     */
    File createCRDir(String mapDirName) {
        String dirName = spManager.getCRDir(mapDirName);
        Log.i(TAG, "内存中" + mapDirName + "对应的目录名：" + dirName);
        File file;
        if (TextUtils.isEmpty(dirName)) {
            int i = 0;
            do {
                dirName = getRandomFileName();
                file = new File(baseDirFile, dirName);
            } while (!checkDir(file) && ++i < MAX_CREATE_TIMES);
            mFileOperateListener.onDirCreate(mapDirName, dirName);
            Log.i(TAG, "create dir success " + file.getAbsolutePath());
        } else {
            file = new File(baseDirFile, dirName);
        }
        crDirFiles.put(mapDirName, file);
        return file;
    }

    /**
     * Cached lookup; a miss goes to createCRDir, which also fills the cache.
     */
    private File getDirFile(String mapDirName) {
        if(crDirFiles.containsKey(mapDirName))
            return crDirFiles.get(mapDirName);
        else
            return createCRDir(mapDirName);
    }

    /**
     * Only picks a name not yet present on disk; the file itself is created when data is first
     * appended to it. The name is reported through onAddCRFile.
     */
    private File createCRFile(String mapDirName) {
        File dirFile = getDirFile(mapDirName);
        File file;
        String fileName;
        int i = 0;
        do {
            fileName = getRandomFileName();
            file = new File(dirFile, fileName);
        } while (file.exists() && ++i < MAX_CREATE_TIMES);
        mFileOperateListener.onAddCRFile(mapDirName, fileName);
        Log.i(TAG, "create new file " + file.getAbsolutePath());
        return file;
    }

    /**
     * Returns false when the directory is full and its throw type is THROW_NEW; otherwise a full
     * directory first loses its oldest sendable file. Type 3 writes nothing and only marks the
     * current max file sendable. Other types append to the current max file, or to a new file when
     * none is recorded or the current one is already marked sendable.
     */
    boolean saveData(CRDataBean bean) {
        boolean saveResult = true;
        String dirMapName = bean.dirMapName;
        if (isUpperLimit(dirMapName)) {
            CRHelper.UpperLimitThrowType throwType = spManager.getDirThrowType(dirMapName);
            if (throwType == CRHelper.UpperLimitThrowType.THROW_NEW) {
                return false;
            } else {
                clear(dirMapName, 1);
                sErrorHelper.saveErrorFromNative("data upper limit throw old data");
            }
        }

        String maxFileName = spManager.getMaxFile(dirMapName);
        boolean maxFileComplete = spManager.getMaxFileCanSendByDir(dirMapName);
        if (bean.type == 3) {
            spManager.setMaxFileCanSend(maxFileName, true);
            Log.i(TAG, "强制文件可发送");
        } else {
            File writeFile;
            if (maxFileComplete || TextUtils.isEmpty(maxFileName)) {
                writeFile = createCRFile(dirMapName);
            } else {
                writeFile = new File(getDirFile(dirMapName), maxFileName);
            }

            switch (bean.type) {
                // Type 1 carries a byte array whose length is known, so the header is built up
                // front; other types are streamed and get their header filled in afterwards.
                case 1:
                    byte[] head = getHeadBytes(bean);
                    saveResult = writeByte(writeFile, head, bean);
                    break;
                default:
                    saveResult = saveStreamToFile(writeFile, bean);
                    break;
            }
            // On failure, the max file name read before writing is marked sendable; on success,
            // onWriteFileComplete gets the name of the file actually written.
            if (!saveResult) {
                spManager.setMaxFileCanSend(maxFileName, true);
            } else {
                mFileOperateListener.onWriteFileComplete(dirMapName, writeFile.getName(), bean);
            }

        }

        return saveResult;
    }

    private boolean saveStreamToFile(File writeFile, CRDataBean bean) {
        boolean ret = false;
        ret = writeInputStream(writeFile, bean);
        return ret;
    }

    /**
     * Base64-encodes the current millis followed by a random int seeded with those same millis, so
     * two calls in the same millisecond give the same name. NO_WRAP keeps line breaks out of the
     * name.
     */
    private static String getRandomFileName() {
        Random random = new Random();
        long curTime = System.currentTimeMillis();
        random.setSeed(curTime);
        String fileName = Base64.encodeToString((curTime + "" + random.nextInt()).getBytes(), Base64.NO_WRAP);
        return fileName;
    }

    /**
     * Deletes the first num sendable files in the order spManager lists them and reports each one
     * with its size before deletion. Returns 401 if num exceeds that count, otherwise 403 when the
     * last delete succeeded and 402 when it failed. With num 0 nothing is deleted and the result
     * is 402.
     */
    int clear(String dirName, int num) {

        String[] files = spManager.getDirCanSendFiles(dirName);
        int len = files.length;
        if (num > len) {
            sErrorHelper.saveErrorFromNative("删除文件长度超过可发送文件长度");
            return 401;
        }
        boolean result = false;
        for (int i = 0; i < num; i++) {
            File file = new File(getDirFile(dirName), files[i]);
            long size = file.length();
            result = file.delete();
            mFileOperateListener.onFileClearFinished(dirName, files[i], size, result);
        }
        return result ? 403 : 402;
    }

    /**
     * A plain file in the way is deleted first; returns true when the directory already exists or
     * mkdir creates it.
     */
    private boolean checkDir(File file) {
        boolean result = false;
        if (file.isFile() && !file.delete()) {
            Log.e(TAG, "有文件和目录同名且文件删除失败" + file.getName());
        } else if (file.exists() || file.mkdir()) {
            result = true;
        } else {
            Log.e(TAG, "创建目录失败" + file.getName());
        }
        return result;
    }


    /**
     * Caps num at the number of sendable files and merges their records in file order.
     * LinkedHashMap keeps the first-seen order, and an id repeated in a later file replaces the
     * earlier payload.
     */
    Map<Integer, byte[]> readCanSend(String dirName, int num) {
        Map<Integer, byte[]> datas = new LinkedHashMap<>();

        String[] canSendFiles = spManager.getDirCanSendFiles(dirName);
        if (canSendFiles.length != 0) {
            if (canSendFiles.length < num) {
                num = canSendFiles.length;
                sErrorHelper.saveErrorFromNative("read num > files num");
            }
            for (int i = 0; i < num; i++) {
                datas.putAll(read(dirName, canSendFiles[i]));
            }
        }
        return datas;
    }

    /**
     * Opens only the first sendable file and returns null when there are none or opening fails;
     * the caller owns closing the stream.
     */
    InputStream readToStream(String dirName) {
        InputStream stream = null;

        String[] canSendFiles = spManager.getDirCanSendFiles(dirName);

        if (canSendFiles.length == 0) return null;
        File file = new File(getDirFile(dirName), canSendFiles[0]);

        stream = readFileToStream(file);


        return stream;
    }

    /**
     * Returns the records parsed before the first problem. A missing file, a truncated header, a
     * non-positive or oversized length, or an I/O error is reported through onReadException and
     * ends parsing.
     */
    private Map<Integer, byte[]> read(String dirName, String fileName) {
        Map<Integer, byte[]> dataList = new LinkedHashMap<>();
        File file = new File(getDirFile(dirName), fileName);
        if (!file.exists()) {
            mFileOperateListener.onReadException(dirName, fileName, 0, "文件意外删除" + fileName + ",文件中的ids："
                    + spManager.idsFromFileToString(fileName));
            return dataList;
        }
        long len = file.length();
        BufferedSource bufferedSource;
        try {
            bufferedSource = Okio.buffer(Okio.source(file));
        } catch (FileNotFoundException e) {
            mFileOperateListener.onReadException(dirName, fileName, len, e.getMessage());
            Log.i(TAG, "读取一个文件的条数：" + dataList.size());
            return dataList;
        }
        int id;
        int size;
        while (true) {
            byte[] headId = new byte[LEN_ID];
            byte[] headSize = new byte[LEN_SIZE];
            try {
                //当该文件读完毕的时候，跳出循环
                if (bufferedSource.exhausted()) {
                    Log.i(TAG, "文件读取完毕:" + fileName);
                    break;
                }
                // readFully throws EOFException when fewer than LEN_ID bytes remain, and the catch
                // below reports it.
                bufferedSource.readFully(headId);
                id = bytes2Int(headId);

                if (bufferedSource.exhausted()) {
                    mFileOperateListener.onReadException(dirName, fileName, len, "获取log大小时发生错误文件已经读完 !fileName:"
                            + fileName + ",id:" + id);
                    break;
                }
                bufferedSource.readFully(headSize);
                for (byte aHeadSize : headSize) {
                    Log.i(TAG, "sizebyte" + aHeadSize);
                }
                // Example: the bytes 0,0,1,0 give 256.
                size = bytes2Int(headSize);
                Log.i(TAG, "从4字节计算的长度" + size);
                if (size <= 0) {
                    mFileOperateListener.onReadException(dirName, fileName, len, "获取log大小时发生错误size <0:" + fileName
                            + ",logid:" + id);
                    break;
                }
                if (size > SINGLE_LOG_SIZE_LIMIT) {
                    mFileOperateListener.onReadException(dirName, fileName, len,
                            "一条长度大于" + SINGLE_LOG_SIZE_LIMIT + "的log,文件名:" + fileName + ",logid:"
                                    + id);
                    break;
                }

                // The array is allocated only after the size checks, so a corrupt length can never
                // request more than SINGLE_LOG_SIZE_LIMIT bytes.
                byte[] data = new byte[size];
                // readFully fills data completely or throws if the file ends first.
                bufferedSource.readFully(data);
                Log.i(TAG, "读取一条数据：id: " + id + ",size: " + size + ",data: " + data[0] + "---"
                        + data[data.length - 1]);
                dataList.put(id, data);
            } catch (IOException e) {
                mFileOperateListener.onReadException(dirName, fileName, len, e.getMessage());
                break;
            }
        }
        closeQuietly(bufferedSource);
        Log.i(TAG, "读取一个文件的条数：" + dataList.size());
        return dataList;
    }

    private InputStream readFileToStream(File file) {
        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
        } catch (IOException e) {
            sErrorHelper.saveErrorFromNative("get file stream error.");
        }

        return stream;
    }

    /**
     * The payload is appended only if appending the header succeeded; each append opens and closes
     * its own sink.
     */
    private boolean writeByte(File file, byte[] head, CRDataBean bean) {
        boolean result = writeByte(file, head);
        result = result && writeByte(file, bean.data);
        return result;
    }

    private boolean writeByte(File file, byte[] data) {
        BufferedSink bufferedSink = null;
        try {
            // appendingSink creates the file if it is missing and writes at its end, so records
            // accumulate one after another.
            bufferedSink = Okio.buffer(Okio.appendingSink(file));
            bufferedSink.write(data); //也可以用 bufferSink.writeAll(inputStream);
        } catch (IOException e) {
            sErrorHelper.saveErrorFromNative(e.getMessage());
            return false;
        } finally {
            closeQuietly(bufferedSink);
        }

        return true;
    }

    /**
     * Reserves LEN_ID + LEN_SIZE bytes, copies the stream after them, then fills in the id and
     * total length once the length is known. Example: with start 100, chunks of 1024 and 300 bytes
     * land at 108 and 1132, and the header at 100 records a length of 1324. An empty stream leaves
     * a length of 0, which read treats as the end of the file. The input stream is closed here.
     */
    private boolean writeInputStream(File file, CRDataBean bean) {
        boolean result = true;
        InputStream is = bean.mStream;
        int len = 0; //已写入的数据长度，作为头部的长度
        byte[] buff = new byte[BUFFER_SIZE];
        RandomAccessFile randomAccessFile = null;
        // One past the id spManager holds for the directory, the same rule getHeadBytes uses.
        int id = spManager.getDirItemId(bean.dirMapName) + 1;

        try {
            // The record starts at the current end of writeFile, after any earlier records.
            randomAccessFile = new RandomAccessFile(file, "rw");
            long start = randomAccessFile.length();
            int readLen;
            while ((readLen = is.read(buff)) != -1) {
                //seek移动文件指针，跳过头部
                randomAccessFile.seek(start + len + LEN_ID + LEN_SIZE);
                //把内容写到文件末尾
                randomAccessFile.write(buff, 0, readLen);
                len += readLen;
            }
            //因为头部数据在最前面，所以得求出len,再作为头部写入文件
            randomAccessFile.seek(start);
            randomAccessFile.write(int2Bytes(id));
            randomAccessFile.seek(start + LEN_ID);
            randomAccessFile.write(int2Bytes(len));
        } catch (IOException e) {
            sErrorHelper.saveErrorFromNative(e.getMessage());
            result = false;
        } finally {
            closeQuietly(is, randomAccessFile);
        }

        return result;
    }

    /**
     * Skips null entries and ignores failures to close.
     */
    private static void closeQuietly(Closeable... closeables) {
        if (closeables == null)
            return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Sets a near-limit flag when the directory or the base directory has 1 MB or less of
     * headroom, and clears it when both have more again; it logs only on those changes. Returns
     * true only once either size has reached its limit, so a 10 MB limit with 9.5 MB used sets the
     * flag but still allows saving.
     */
    private boolean isUpperLimit(String dirMapName) {
        long dirSize = spManager.getDirCurSize(dirMapName);
        long dirLimit = spManager.getDirLimit(dirMapName);
        long baseDirSize = spManager.getDirCurSize(baseDirFile.getName());
        long baseDirLimit = spManager.getDirLimit(baseDirFile.getName());

        if ((dirSize + M_ONE < dirLimit && baseDirSize + M_ONE < baseDirLimit)
                || spManager.isNearLimit(dirMapName)) {
            if (dirSize + M_ONE < dirLimit && baseDirSize + M_ONE < baseDirLimit
                    && spManager.isNearLimit(dirMapName)) {
                sErrorHelper.saveErrorFromNative("从还差1M到达设置的存储上限已恢复dirSize:" + dirSize +
                        ",dirLimit:" + dirLimit + ",baseDirSize" + baseDirSize + ",baseDirLimit:" + baseDirLimit);
                spManager.setIsNearLimit(dirMapName, false);
            }
        } else {
            sErrorHelper.saveErrorFromNative("还差1M到达设置的存储上限dirSize:" + dirSize +
                    ",dirLimit:" + dirLimit + ",baseDirSize" + baseDirSize + ",baseDirLimit:" + baseDirLimit);
            spManager.setIsNearLimit(dirMapName, true);
        }

        return !(dirSize < dirLimit && baseDirSize < baseDirLimit);
    }

    /**
     * 8-byte header: the id in bytes 0-3 and the payload length in bytes 4-7.
     */
    private byte[] getHeadBytes(CRDataBean bean) {
        byte[] head = new byte[8];
        int id = spManager.getDirItemId(bean.dirMapName) + 1;
        Log.i(TAG, "save data id " + id);
        byte[] idByte = int2Bytes(id);
        byte[] lens =  int2Bytes(bean.data.length);
        System.arraycopy(idByte, 0, head, 0, LEN_ID);
        System.arraycopy(lens, 0, head, LEN_ID, LEN_SIZE);
        return head;
    }

    /**
     * Big-endian: 258 gives 0,0,1,2.
     */
    private static byte[] int2Bytes(int num) {
        byte[] byteNum = new byte[4];
        for (int ix = 0; ix < 4; ++ix) {
            int offset = 32 - (ix + 1) * 8;
            byteNum[ix] = (byte) ((num >> offset) & 0xff);
        }
        Log.i(TAG, "转换后的int：" + bytes2Int(byteNum));
        return byteNum;
    }

    /**
     * Masking with 0xFF stops sign extension, so the bytes 0,0,1,(byte)0x80 give 384 rather than a
     * negative value.
     */
    private static int bytes2Int(byte[] src) {
        int offset = 0;
        return (src[offset] & 0xFF) << 24
                | (src[1] & 0xFF) << 16
                | (src[2] & 0xFF) << 8
                | (src[3] & 0xFF);
    }


}
