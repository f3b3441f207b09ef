/*
 * Queues data for rolling file storage and keeps the shared-preference bookkeeping in step with
 * the file system. Callers add byte, stream or force beans to a static list under mDataLock, and
 * getNextData hands out the head of that list. Accepted adds call CRWorker's doSave. The listener
 * built in the static block is called back on directory creation, file creation, write completion,
 * clearing and read errors, and turns each event into updates through CRHelper.spManager. init
 * creates the file system and starts the worker with its handler, and does so only once.
 */
package com.evsafen.sdk.cutandroll;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CRDataManager {

    private static final String TAG = CRDataManager.class.getName();
    /**
     * Cap on the bytes held by queued byte-array beans: 2 * 1024 * 1024 = 2,097,152. Stream beans
     * are never counted.
     */
    private static final long DATA_MEM_LIMIT = 2 * 1024 * 1024;//2M
    private static CRDataManager instance = null;
    static List<CRDataBean> saveDatas = new ArrayList<>();// 等待写入文件的数据
    static Map<String, Object> spData = new HashMap<>();// 需要写入sp的数据
    private static Set<String> crDirs = new HashSet<>();
    static OnFileOperateListener mFileOperateListener;//文件写入-读取-删除的常用方法监听器
    private static final Object mDataLock = new Object();
    private static List<CRHelper.OnCheckHasSendListener> checkHasSendListeners = new ArrayList<>();

    /**
     * Running total of queued byte-array lengths, guarded by mDataLock; addDataBeanToList raises
     * it and getNextData lowers it.
     */
    private static long curLength = 0;

    /**
     * 打开滚动存储（目录、配置）并启动写入线程；只在第一次调用时生效。
     */
    public static synchronized void init(Context context) {
        // The null check makes every later call a no-op, and the class-level lock keeps two
        // threads from both starting the worker.
        if (CRHelper.mCRFileSystem == null) {
            CRHelper.mCRFileSystem = CRFileSystem.getInstance(context);
            CRWorker worker = CRWorker.getInstance();
            worker.start();
            // The handler is created only after start(), so it is bound to the looper of the
            // started worker.
            worker.mHandler = new Handler(worker.getLooper());
            worker.doSave();
        }
    }

    static CRDataManager getInstance() {
        return instance;
    }

    /**
     * Runs from the static block. crDirs is replaced only if spData already holds a "dirs" entry;
     * otherwise it stays the empty set.
     */
    private CRDataManager() {
        if (spData.containsKey("dirs")) {
            crDirs = (Set<String>) spData.get("dirs");
        }
    }

    static {
        instance = new CRDataManager();
        mFileOperateListener = new OnFileOperateListener() {
            @Override
            public void onDirCreate(String dirMapName, String dirName) {
                Log.i(TAG, "创建目录成功,映射目录名：" + dirMapName + "," + dirName);
                // Stored directories are merged in before the new name is added, so the set
                // written back under "dirs" keeps earlier entries; a duplicate name adds nothing.
                Object storedDirs = spData.get("dirs");
                if (storedDirs instanceof Set) {
                    crDirs.addAll((Set<String>) storedDirs);
                }
                crDirs.add(dirName);
                // put  dirs
                CRHelper.spManager.putValueToSPWithRefreshData("dirs", crDirs);
                // 设置目录映射关系
                CRHelper.spManager.setCRDir(dirMapName, dirName);
            }

            @Override
            public void onBaseDirInit(String baseDirName) {
                CRHelper.spManager.putValueToSPWithRefreshData("baseDir", baseDirName);

                // Default cap for the base directory: 1024 * 1024 * 1024 = 1,073,741,824 bytes.
                CRHelper.spManager.setDirLimit(baseDirName, 1024L * 1024 * 1024);// 根目录默认限制大小1024 * 1024 * 1024
            }

            @Override
            public void onAddCRFile(String dirName, String fileName) {
                Log.i(TAG, "添加滚动文件 dirName：" + dirName + ",fileName: " + fileName);
                // cur id ++
                long curId = CRHelper.spManager.getDirCurId(dirName);
                curId += 1;
                CRHelper.spManager.refreshDirCurId(dirName, curId);
                // 文件目录添加 一级目录
                CRHelper.spManager.addFileToDir(dirName, fileName);
                //  sp put 文件名-id
                CRHelper.spManager.putValueToSPWithRefreshData(fileName, curId);
            }

            @Override
            public void onWriteFileComplete(String dirName, String fileName, CRDataBean data) {
                int writeCount;
                CRHelper.CRType crType = CRHelper.spManager.getDirType(dirName);
                // STRIP directories count each write as 1, so their item ids still advance.
                if (crType == CRHelper.CRType.STRIP) {
                    writeCount = 1;//strip模式也要addID
                } else {
                    // Payload plus two 4-byte fields, e.g. 100 bytes gives 108. Further down, the
                    // directory size grows by 4 + 4 + length for every type, STRIP included.
                    writeCount = 4 + data.data.length + 4;
                }
                Log.i(TAG, "写文件结束: " + dirName + ",size add " + writeCount);

                //一级目录触发sp存储edit操作 addSize、setLastID
                CRHelper.spManager.resetFileSize(dirName, fileName, writeCount);

                //更新完size之后进行id的set
                CRHelper.spManager.setDirItemId(dirName, CRHelper.spManager.getDirItemId(data.dirMapName) + 1);

                //文件目录添加二级目录
                CRHelper.spManager.addIdToFile(dirName, CRHelper.spManager.getDirItemId(data.dirMapName) + 1);
                //一级目录添加存储的数据量
                CRHelper.spManager.refreshDirSizeOnAdd(dirName, 4 + 4 + data.data.length);

                //验证dir是否已发送
                if (CRHelper.spManager.getFileCanSendByFile(fileName)) {
                    // Listeners hear about the directory only when the written file is reported
                    // sendable.
                    for (CRHelper.OnCheckHasSendListener listener : checkHasSendListeners) {
                        listener.onHasSendFile(dirName);
                    }
                }
            }

            @Override
            public void onFileClearFinished(String dirName, String fileName, long lastId, boolean canSend) {
                CRHelper.spManager.removeFile(dirName, fileName, lastId, canSend);
            }

            @Override
            public void onReadException(String dirName, String fileName, long lastId, String errorMess) {
                // Records the error text as an error log, then drops the file from the preference
                // records alone.
                CRErrorHelper.getInstance().save(errorMess);
                CRHelper.spManager.removeFileOnlyOperateSp(dirName, fileName, lastId);
            }
        };
    }

    /**
     * Nothing in this class removes a listener once it has been added.
     */
    public void addCheckHasSendListeners(CRHelper.OnCheckHasSendListener listener) {
        checkHasSendListeners.add(listener);
    }

    void addDataBeanToList(String dirName, byte[] datas) {
        synchronized (mDataLock) {
            curLength += datas.length;
            // The length is added before the check, so the test covers the new data. With
            // 2,000,000 bytes queued, a 100,000-byte array reaches 2,100,000 and is refused; a
            // refused array is dropped, not retried.
            if (curLength < DATA_MEM_LIMIT) {
                saveDatas.add(new CRDataBean(dirName, datas));
                CRWorker.getInstance().doSave();
                Log.i(TAG, "data length " + saveDatas.size() + " 占据内存：" + curLength);
            } else {
                // 未加入列表的数据不计入内存占用
                curLength -= datas.length;
                Log.e(TAG, "data列表内存存储上限");
            }
        }
    }

    /**
     * The empty array adds nothing to curLength; doSave is called after the lock is released.
     */
    void addForceBeanToList(String dirName) {
        CRDataBean bean = new CRDataBean(dirName, new byte[0]);
        bean.type = CRDataBean.DATA_TYPE_FORCE;
        synchronized (mDataLock) {
            saveDatas.add(bean);
        }
        CRWorker.getInstance().doSave();
    }

    /**
     * Stream beans are queued with no size check against DATA_MEM_LIMIT.
     */
    void addDataBeanToList(String dirMapName, InputStream data) {
        Log.i(TAG, "添加一个stream 到内存");
        synchronized (mDataLock) {
            saveDatas.add(new CRDataBean(dirMapName, data));
        }
        CRWorker.getInstance().doSave();
    }

    /**
     * Returns the head of saveDatas, or null when the list is empty, and subtracts that bean's
     * byte length from curLength. It reads the bean with get(0) and leaves it in the list.
     */
    CRDataBean getNextData() {
        CRDataBean ret;
        synchronized (mDataLock) {
            if (saveDatas.size() == 0) {
                ret = null;
            } else {
                ret = saveDatas.get(0);
                // stream类型的数据没有byte数组
                if (ret.data != null) {
                    curLength -= ret.data.length;
                }
            }
        }
        return ret;
    }

    /**
     * 文件写入的不同接口
     */
    interface OnFileOperateListener {
        void onBaseDirInit(String base);

        void onDirCreate(String dirMapName, String dirName);

        void onAddCRFile(String dirName, String fileName);

        void onReadException(String dirName, String fileName, long lastId, String errorMess);

        void onFileClearFinished(String dirName, String fileName, long lastId, boolean canSend);

        void onWriteFileComplete(String dirName, String fileName, CRDataBean data);
    }
}
