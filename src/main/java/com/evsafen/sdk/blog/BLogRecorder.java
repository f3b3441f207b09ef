/*
 * Keeps one recorder that inspects the on-disk log directories and reports their state through a
 * UELogHelperJSImpl logger started in the constructor. checkLogFiles runs once on a new thread: it
 * reports and/or deletes the contents of earlier trackself- directories, saves a blogInfo summary,
 * then flushes and sends the logger. onLogWritten counts written characters and, past a threshold,
 * posts one delayed report to a background handler thread; pause and resume gate that counting and
 * share its state under the instance lock. checkLogId compares each id with the previous one, and
 * the nested range types group sorted ids into consecutive runs and join adjacent runs.
 */
package com.evsafen.sdk.blog;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.evsafen.ms.uelogserver.service.UeLogService;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelog.UELogHelperJSImpl;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLogRecorder {

    public final static String TAG = "BLogRecord";
    /**
     * Built eagerly when the class loads, so the constructor runs at that moment and creates the
     * logger with whatever UELogHelper.registry.context holds then.
     */
    private final static BLogRecorder INSTANCE = new BLogRecorder();
    /**
     * Bound to the background looper, so the delayed report tasks run there and never on the
     * thread that wrote the logs.
     */
    private final Handler handler;
    private UELogHelperJSImpl logger;

    public static BLogRecorder getInstance() {
        return INSTANCE;
    }


    private BLogRecorder() {
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        HandlerThread logcatRecord = new HandlerThread("BLogRecordMonitor", Process.THREAD_PRIORITY_BACKGROUND);
        logcatRecord.start();
        handler = new Handler(logcatRecord.getLooper());
        logger = UELogHelperJSImpl.create(UELogHelper.registry.context);
        logger.start();
    }

    /**
     * Reports and/or deletes the files left in earlier "trackself-" directories,
     * then reports the current log file info and sends the logs.
     */
    public void checkLogFiles(boolean report, boolean delete) {
        // With neither flag set, even the summary and the send at the end are skipped.
        if (!report && !delete) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // A one-second wait before scanning; an interrupt only prints its trace
                        // and the scan still runs.
                        Thread.sleep(1_000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    File blogDir = new File(BLog.getDirPath());
                    File[] lastLogs = blogDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            // Keeps trackself- entries except the one the current track path ends
                            // with, so with a current path ending in trackself-42, the entry
                            // trackself-42 is skipped and trackself-41 is kept.
                            return name.startsWith("trackself-") && !BLog.getTrackFilePath().endsWith(name);
                        }
                    });
                    if (lastLogs != null) {
                        for (File f : lastLogs) {
                            // Only directories are processed; plain files with the prefix are left
                            // as they are.
                            if (f.isDirectory()) {
                                File[] lastLogFiles = f.listFiles();

                                if (lastLogFiles != null) {
                                    for (File fi : lastLogFiles) {
                                        if (report) {
                                            // Each file is reported before it is deleted, since
                                            // the report reads its contents.
                                            reportFileError(fi);
                                        }
                                        if (delete) {
                                            fi.delete();
                                        }
                                    }
                                }
                                if (delete) {
                                    // The directory is removed only after its files; File.delete
                                    // fails on a non-empty directory, so it stays if any file
                                    // could not be deleted.
                                    f.delete();
                                }
                            }
                        }
                    }
                    JSONObject jsonObject = buildBlogInfo(false);
                    logger.saveJson(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in the scan or summary is saved under the -checkErr key with its
                    // message.
                    logger.saveKeyValue(TAG + "-checkErr", e.getMessage());
                }
                // These run whether or not the scan failed: flush, move on to the next old file,
                // then send.
                logger.flushToFile();
                logger.readNextOldFile();
                logger.sendLogs();
            }
        }).start();
    }

    /**
     * errValue holds at most one entry, so it is empty only when reading or building the entry
     * threw; the exception message is then saved, followed by "no error".
     */
    private void reportFileError(File file) {
        JSONArray errValue = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            BufferedSource bs = Okio.buffer(Okio.source(file));
            jsonObject.put("file", file.getAbsolutePath());
            // Reads up to 150 KB (153,600 bytes): a 200,000-byte file yields its first 153,600
            // bytes, while a 10,000-byte file is read whole.
            jsonObject.put("err", readLimitedUtf8(bs, 150 * 1024, file.length()));
            jsonObject.put("errLength", file.length());
            errValue.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            logger.saveKeyValue(TAG + "-checkErr", e.getMessage());
        }
        if (errValue.length() == 0) {
            logger.saveKeyValue(TAG + "-checkErr", "no error");
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("native_key", TAG + "-checkErr");
                jsonObject.put("native_value", errValue);
                logger.saveJson(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * -1 marks that no id has been seen yet; the first call only records the id.
     */
    private int firstLogId = -1;
    private int lastLogId;
    private LogIdRangeSet logIdRanges = new LogIdRangeSet();

    public void checkLogId(int logId) {
        if (firstLogId == -1) {
            firstLogId = logId;
            lastLogId = logId;
        } else {
            // Only a step of exactly one is silent. With lastLogId 5, an id of 8 is a gap, 5 a
            // repeat, and 3 a step backwards; each case is saved and sent through reportError and
            // also written to logcat.
            if (logId - lastLogId != 1) {
                if (logId < lastLogId) {
                    reportError(TAG, "log id\u9519\u8bef,\u5f53\u524dlogId:" + logId + ",lastLogId:" + lastLogId);
                    Log.e(TAG, "log id\u9519\u8bef,\u5f53\u524dlogId:" + logId + ",lastLogId:" + lastLogId);
                } else if (logId == lastLogId) {
                    reportError(TAG, "log id\u91cd\u590d,\u5f53\u524dlogId:" + logId + ",lastLogId:" + lastLogId);
                    Log.e(TAG, "log id\u91cd\u590d,\u5f53\u524dlogId:" + logId + ",lastLogId:" + lastLogId);
                } else {
                    reportError(TAG, "log id\u4e22\u5931,\u5f53\u524dlogId:" + logId + ",lastLogId:" + lastLogId);
                    Log.e(TAG, "log id\u4e22\u5931,\u5f53\u524dlogId:" + logId + ",lastLogId:" + lastLogId);
                }
            }
            // Updated even after an error, so the next id is compared with this one, not with the
            // last good one.
            lastLogId = logId;
        }
    }

    /**
     * Counts String.length() characters, not encoded bytes.
     */
    private long pendingBytes = 0;
    private boolean paused = false;
    private Runnable pendingWriteTask;

    public synchronized void onLogWritten(String logs) {
        if (paused) return;
        pendingBytes += logs.length();
        // For example, writes of 10,000 and then 6,000 characters reach 16,000, which is over
        // 15,360. While a task is pending, further writes still add to the count but post nothing
        // more.
        if (pendingBytes > 15 * 1024) {
            // once more than 15K has been written, schedule a single report
            if (pendingWriteTask == null) {
                pendingWriteTask = new Runnable() {
                    @Override
                    public void run() {
                        // The count and task are reset under the lock before the file I/O, so
                        // writes during the report start a fresh count and can schedule the next
                        // task, and onLogWritten is not blocked by the I/O.
                        synchronized (BLogRecorder.this) {
                            pendingBytes = 0;
                            pendingWriteTask = null;
                        }
                        try {
                            JSONObject jsonObject = buildBlogInfo(true);
                            sendReport(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                            reportError(TAG + "-write", e.getMessage());
                        }
                    }
                };
                // Runs five seconds later on the background handler thread.
                handler.postDelayed(pendingWriteTask, 5000);
            }
        }
    }

    /**
     * Result shape is native_key TAG-blogInfo, with native_value holding UEFile (name to length
     * for each UELog* file), UEFileCount and UEFileLength, plus errFileCount, errFileLength and
     * errStr when withErrInfo is set.
     */
    private JSONObject buildBlogInfo(boolean withErrInfo) throws IOException, JSONException {
        File blogDir = new File(BLog.getDirPath());
        File[] logs = blogDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("UELog");
            }
        });
        // A missing or unreadable directory is treated as empty, giving counts and lengths of 0.
        if (logs == null) {
            logs = new File[0];
        }
        JSONObject obj = new JSONObject();
        obj.put("native_key", TAG + "-blogInfo");
        JSONObject value = new JSONObject();
        JSONObject logFiles = new JSONObject();
        long UELogsLength = 0;
        for (File f : logs) {
            long len = f.length();
            logFiles.put(f.getName(), len);
            UELogsLength += len;
        }
        value.put("UEFile", logFiles);
        if (withErrInfo) {
            File errDir = new File(BLog.getTrackFilePath());
            File[] errFiles = errDir.listFiles();
            String errStr = null;
            int errFileCount = 0, errFileLength = 0;
            if (errFiles != null) {
                errFileCount = errFiles.length;
                if (errFiles.length >= 1) {
                    // read at most 5K of the last error file
                    File errFile = errFiles[errFiles.length - 1];
                    BufferedSource errSource = Okio.buffer(Okio.source(errFile));
                    try {
                        errStr = readLimitedUtf8(errSource, 5 * 1024, errFile.length());
                    } finally {
                        // Closed in finally, so the source is released even when the read throws.
                        errSource.close();
                    }
                }

                for (File f : errFiles) {
                    errFileLength += f.length();
                }

            }
            value.put("errFileCount", errFileCount);
            value.put("errFileLength", errFileLength);
            // With no error files errStr stays null, and org.json's put with a null value removes
            // the key rather than storing null.
            value.put("errStr", errStr);
        }
        value.put("UEFileCount", logs.length);
        value.put("UEFileLength", UELogsLength);

        obj.put("native_value", value);
        return obj;
    }

    /**
     * Saves and sends at once, so each error goes out without waiting for a later send.
     */
    private void reportError(String key, String value) {
        logger.saveKeyValue(key, value);
        logger.sendLogs();
    }


    private void sendReport(JSONObject jsonObject) {
        logger.saveJson(jsonObject);
        logger.sendLogs();
    }

    /**
     * Reads the whole source when the trigger length is within the limit, and otherwise exactly
     * limitedLength bytes. With a 5,120 limit, a 3,000-byte file is read whole and an 8,000-byte
     * file yields its first 5,120 bytes, which may split a multi-byte character.
     */
    private String readLimitedUtf8(BufferedSource bs, int limitedLength, double limiteTriggerLength) throws IOException {
        return limiteTriggerLength <= limitedLength ? bs.readUtf8() : bs.readUtf8(limitedLength);
    }

    /**
     * Clears the count and removes a pending task; removeCallbacks only drops a task that has not
     * started, so one already running still sends its report.
     */
    public synchronized void pause() {
        paused = true;
        pendingBytes = 0;
        if (pendingWriteTask != null) {
            handler.removeCallbacks(pendingWriteTask);
            pendingWriteTask = null;
        }
    }

    /**
     * Only lifts the gate; counting starts again from zero, since pause cleared it.
     */
    public synchronized void resume() {
        paused = false;
    }

    public void parseLogIds(String logIds) {
        int[] ids = UeLogService.parseLogIds(logIds);
        if (ids == null || ids.length != 0) {

        }
    }

    static class LogIdRangeSet {
        private final List<LogIdRange> ranges = new ArrayList<>();
        /**
         * Collects this set's own ranges that collectMergeable extended.
         */
        private List<LogIdRange> mergedRanges;

        LogIdRangeSet() {
            mergedRanges = new ArrayList<>();
        }

        /**
         * Sorts the caller's array in place, and buildRanges overwrites its entries with -1, so
         * the array is consumed.
         */
        LogIdRangeSet(int[] logIds) {
            mergedRanges = new ArrayList<>();
            Arrays.sort(logIds);
            buildRanges(logIds);
        }

        /**
         * Each pass takes one copy of each distinct id left. For example, sorted [3,4,4,5,7]: pass
         * one yields [3,5] and [7,7] and leaves the second 4, so pass two yields [4,4].
         */
        private void buildRanges(int[] logIds) {
            boolean dup = false;
            if (logIds.length == 1) {
                ranges.add(new LogIdRange(logIds[0], logIds[0]));
            }
            // An empty array throws here, since logIds[0] is read without a length check.
            // A later pass starts at the first id that an earlier pass left.
            int start = 0;
            // -1 marks an id already consumed, so an input id of -1 is skipped as if consumed.
            while (logIds[start] == -1) {
                start++;
            }
            int hit = logIds[start];
            int preReserve = logIds[start];
            int cur;
            logIds[start] = -1;
            for (int i = start + 1; i < logIds.length; i++) {
                cur = logIds[i];
                // Sorting puts equal ids next to each other, so comparing with the last id taken
                // is enough to find a duplicate.
                if (cur != -1 && cur == preReserve) {
                    // duplicate id, left for another pass
                    dup = true;
                } else if (cur != -1) {
                    // mark the id as consumed
                    logIds[i] = -1;

                    if (cur - preReserve != 1) {
                        // gap found: close the current range and start a new one
                        ranges.add(new LogIdRange(hit, preReserve));
                        hit = cur;
                    }
                    preReserve = cur;
                }
            }
            // The range still open when the loop ends; a one-id array's range was added above.
            if (logIds.length > 1) {
                ranges.add(new LogIdRange(hit, preReserve));
            }
            if (dup) {
                buildRanges(logIds);
            }
        }

        /**
         * Each own range is extended by, at most, the first range of the other set that it
         * touches, and is then added to mergedRanges; the other set's ranges are not changed.
         */
        void collectMergeable(LogIdRangeSet anotherRangeSet) {
            for (LogIdRange set : ranges) {
                for (LogIdRange anotherSet : anotherRangeSet.ranges) {
                    if (set.tryMerge(anotherSet)) {
                        mergedRanges.add(set);
                        break;
                    }
                }
            }
        }
    }

    static class LogIdRange {
        /**
         * Becomes false once the range has been merged with another.
         */
        boolean isSingle = true;
        int startId;
        int endId;

        LogIdRange(int k, int v) {
            startId = k;
            endId = v;
        }

        /**
         * Joins only ranges that touch without overlapping: [3,5] with [6,8] becomes [3,8], with
         * [1,2] becomes [1,5], and with [4,7] nothing changes and false is returned.
         */
        boolean tryMerge(LogIdRange another) {
            if (another.startId - endId == 1) {
                endId = another.endId;
                isSingle = false;
                return true;
            } else if (startId - another.endId == 1) {
                startId = another.startId;
                isSingle = false;
                return true;
            }
            return false;
        }
    }
}
