/*
 * A single background HandlerThread drains data queued in CRDataManager. Its runnable takes the
 * next item, saves it through CRHelper.mCRFileSystem, then reschedules itself 0.5 s later if it
 * found data or 5 s later if not. mHandler is not assigned in this class and must be set before
 * doSave is called.
 */
package com.evsafen.sdk.cutandroll;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * 工作线程
 */
class CRWorker extends HandlerThread {
    private static final int DELAY_ON_NO_DATA = 5000;
    private static final int DELAY_ON_HAS_DATA = 500;
    private static final String TAG = CRWorker.class.getName();
    private static CRWorker mCRWorker = new CRWorker("cutAndRoll");

    Handler mHandler;
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            CRDataBean data = CRDataManager.getInstance().getNextData();
            // Clears any pending copy so only one scheduled run exists at a time.
            mHandler.removeCallbacks(mRunnable);
            if (data != null) {
                saveData(data);
                // 还有下一条数据，0.5s后继续
                mHandler.postDelayed(mRunnable, DELAY_ON_HAS_DATA);
            } else {
                // 5s检查一次
                mHandler.postDelayed(mRunnable, DELAY_ON_NO_DATA);
            }
        }
    };

    private CRWorker(String threadName) {
        super(threadName);

    }

    public static synchronized CRWorker getInstance() {
        return mCRWorker;
    }

    /**
     * 立即启动任务
     */
    void doSave() {
        // Dropping the pending delayed run before posting starts the loop immediately without
        // creating a second chain.
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);
    }

    /**
     * 存储数据，存储成功后移除缓存
     *
     * @param data data
     */
    private void saveData(CRDataBean data) {
        // An item is removed from saveDatas only when the file system reports success; otherwise
        // it stays there.
        Log.i(TAG, "save data " + data.dirMapName);
        // 存储数据
        if (CRHelper.mCRFileSystem.saveData(data))
            CRDataManager.saveDatas.remove(data);
    }

}
