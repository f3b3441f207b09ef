/*
 * A single background HandlerThread moves pending writes from CRDataManager onto disk through
 * LogFileManager, one record at a time. startUploading starts the thread, binds a Handler to its
 * looper and posts a poll task that keeps reposting itself: 2000 ms after finding the queue empty,
 * 100 ms after handling a record. flush posts a one-shot attempt to the same looper, so it never
 * runs concurrently with polling. flush needs the handler that startUploading creates.
 */
package com.evsafen.sdk.cutandroll;

import android.os.Handler;
import android.os.HandlerThread;

import com.evsafen.sdk.uelog.UELogHelper;

class CutAndRollThread extends HandlerThread {
    private static final String TAG = CutAndRollThread.class.getName();
    private static final int RETRY_DELAY_MS = 2000;
    private static final int POLL_INTERVAL_MS = 100;

    /**
     * Created eagerly when the class loads; the thread only runs once startUploading is called.
     */
    private static CutAndRollThread instance = new CutAndRollThread("cutAndRoll");

    private Handler handler;

    private Runnable pollTask;
    private Runnable flushTask;

    private CutAndRollThread(String name) {
        super(name);
    }

    public static CutAndRollThread getInstance() {
        return instance;
    }

    public void startUploading() {
        // start() may run only once per Thread, so a second startUploading call throws
        // IllegalThreadStateException.
        start();

        handler = new Handler(getLooper());

        pollTask = new Runnable() {
            @Override
            public void run() {
                // Peeks without removing, so a record whose write fails stays queued and is tried
                // again on the next poll.
                CRPendingWrite tmp = CRDataManager.getInstance().peekPending();

                if (tmp == null) {
                    handler.postDelayed(pollTask, RETRY_DELAY_MS);
                } else {
                    uploadRecord(tmp);
                    handler.postDelayed(pollTask, POLL_INTERVAL_MS);
                }
            }
        };

        handler.post(pollTask);

        flushTask = new Runnable() {
            @Override
            public void run() {
                CRPendingWrite tmp = CRDataManager.getInstance().peekPending();
                if (tmp != null) {
                    uploadRecord(tmp);
                }
            }
        };
    }

    /**
     * Throws NullPointerException before startUploading because handler is still null.
     */
    void flush() {
        handler.post(flushTask);
    }

    //写入成功或数据被丢弃时，从待写队列中移除
    private static void uploadRecord(final CRPendingWrite tmp) {
        LogFileManager instance = LogFileManager.getInstance(UELogHelper.registry.context);
        int result = instance.writeLog(tmp);
        // RESULT_FAILED leaves the record queued; with the 100 ms repost a failing record is
        // retried about ten times a second.
        if (result==LogFileManager.RESULT_WRITTEN ||result==LogFileManager.RESULT_DROPPED) {
            CRDataManager.getInstance().removePending(tmp);
        }
    }
}
