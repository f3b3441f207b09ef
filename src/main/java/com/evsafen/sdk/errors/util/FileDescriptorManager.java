/*
 * Adds file descriptor details to crash reports. register attaches a listener to
 * UncaughtExceptionManager. When crash info is collected, the listener counts this process's open
 * descriptors; if the count exceeds 80% of the shell's open-file limit (never below 819), it
 * stores the count and a descriptor listing in the crash params. Counting and listing each try
 * several sources in turn and fall back when one fails, first the /proc fd directory and then
 * shell commands. The limit is computed on the first crash and kept in cachedFdLimit for later
 * ones.
 */
package com.evsafen.sdk.errors.util;

import android.util.Log;

import com.evsafen.sdk.errors.UncaughtExceptionManager;
import com.evsafen.sdk.utils.ShellUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FileDescriptorManager {

    private static final String TAG = "FileDescriptorManager";

    //顶级单例
    private final static FileDescriptorManager _instance = new FileDescriptorManager();

    /**
     * Floor for the monitor limit: 1024 × 0.8 = 819.2, truncated to 819.
     */
    public final static int FD_THRESHOLD = 1024;   // 1024监控系统fd使用情况 标准为80%

    private static final String PROC_FD_PATH_FORMAT = "/proc/%s/fd";
    private static final String CMD_ULIMIT = "ulimit -n";
    private static final String CMD_LIST_FDS = "ls -l /proc/%s/fd";
    private static final String CMD_LIST_FDS_TAIL = "ls -tl /proc/%s/fd | head -n %s";
    private static final String CMD_LSOF = "lsof -p %s";
    private static final String CMD_COUNT_FDS = "ls -l /proc/%s/fd | wc -l";

    /**
     * Listings longer than this many characters are cut down to their tail before being stored.
     */
    private static final int MAX_CONTENT_LENGTH = 300000;
    private static final int TAIL_LINE_COUNT = 200;

    //默认监控阈值
    private int cachedFdLimit;

    public static FileDescriptorManager getInstance() {
        return _instance;
    }

    private FileDescriptorManager() {

    }

    public void register() {
        Log.d(TAG, "init");
        UncaughtExceptionManager.addExceptionListener(new UncaughtExceptionManager.CrashInfoListener() {
            @Override
            public void onCrashInfoCollected(Thread thread, Throwable throwable, Map<String, String> params) {
                if (throwable == null || params == null) {
                    return;
                }
                try {
                    //首次使用时计算监控阈值
                    if (cachedFdLimit == 0) {
                        cachedFdLimit = computeMonitorLimit();
                        Log.d(TAG, "FD limit:" + cachedFdLimit);
                    }
                    int fdCount = getFdCount();
                    Log.d(TAG, String.format("系统fd上限%s,当前fd数量%s", String.valueOf(cachedFdLimit),
                            String.valueOf(fdCount)));
                    // Nothing is added to params when the count is at or below the limit, or when
                    // counting failed and returned a negative number.
                    if (fdCount > cachedFdLimit) { //超过最大值
                        //crash 打点需要
                        params.put("FDNumber", String.valueOf(fdCount));

                        // FDNumber is already stored at this point, so a null listing still leaves
                        // the count in the report.
                        String strContent = getLsofOutput();
                        if (strContent == null) {
                            return;
                        }
                        if (strContent.length() > MAX_CONTENT_LENGTH) {
                            // Keeps text starting MAX_CONTENT_LENGTH characters before the end, so
                            // the report holds the latest part of the listing.
                            strContent = strContent.substring(strContent.length() - MAX_CONTENT_LENGTH,
                                    strContent.length() - 1);
                        }
                        Log.d(TAG, "FDContent:" +strContent);
                        params.put("FDContent", strContent);
                    }
                } catch (Exception e) {
                    // Exceptions are only printed, so a descriptor problem does not stop the rest
                    // of the crash info from being collected.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * lsof : list open files
     */
    public String getLsofOutput() {
        String command = String.format(CMD_LSOF, String.valueOf(android.os.Process.myPid()));
        ShellUtils.CommandResult result = ShellUtils.exec(command, false, 3000L, TimeUnit.MILLISECONDS);

        Log.d(TAG, result.toString());
        String strContent;
        // A nonzero exit falls back to the ls -l listing, which in turn falls back to the newest
        // 200 entries. The result is null when all three commands fail.
        if (result.exitCode == 0) {
            strContent = result.output;
            Log.d(TAG, command + strContent);
        } else {
            strContent = getFdListing();//取ls -l
        }
        return strContent;
    }

    /**
     * 取ls -l的结果
     */
    public String getFdListing() {
        Log.d(TAG, "getAppFileDescriptorContent start");
        String command = String.format(CMD_LIST_FDS, String.valueOf(android.os.Process.myPid()));
        ShellUtils.CommandResult result = ShellUtils.exec(command, false, 3000L, TimeUnit.MILLISECONDS);

        Log.d(TAG, result.toString());

        String strContent;
        if (result.exitCode == 0) {
            strContent = result.output;
            Log.d(TAG, command + strContent);
        } else {
            strContent = getFdTail(TAIL_LINE_COUNT);//取ls -tl的前200行
        }
        return strContent;
    }

    /**
     * 只取ls -tl按时间排序后的前tailLineCount行
     * @param tailLineCount 行数
     */
    public String getFdTail(int tailLineCount) {
        String command = String.format(CMD_LIST_FDS_TAIL,
                String.valueOf(android.os.Process.myPid()), String.valueOf(tailLineCount));

        ShellUtils.CommandResult result = ShellUtils.exec(command, false, 3000L, TimeUnit.MILLISECONDS);
        Log.d(TAG, result.toString());

        String strContent = null;
        if (result.exitCode == 0) {
            strContent = result.output;
            Log.d(TAG, command + strContent);
        }
        return strContent;
    }

    /**
     * 获取系统默认的fd上限
     */
    public int getSystemFdLimit() {
        Log.d(TAG, "getSystemFileDescriptorLimit");
        // Integer.MIN_VALUE marks failure: a nonzero exit, null output, or output that is not a
        // number. For example, '32768\n' parses to 32768.
        int nSize = Integer.MIN_VALUE;
        try {
            ShellUtils.CommandResult result = ShellUtils.exec(CMD_ULIMIT, false, 3000L, TimeUnit.MILLISECONDS);
            if (result.exitCode == 0) {
                if (result.output != null) {
                    nSize = Integer.parseInt(result.output.replace("\n", ""));
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return nSize;
    }

    /**
     * Number of file descriptors:
     * < 0 则是出错
     */
    public int getFdCount() {
        Log.d(TAG, "getFileDescriptorLimit");
        int nSize;
        nSize = countFdsFromProc();
        // Each counter returns Integer.MIN_VALUE on failure, so a negative result moves on to the
        // next source. If all three fail, the result stays negative.
        if (nSize < 0) {
            nSize = countFdsFromShell();
        }
        if (nSize < 0) {
            nSize = countFdsFromContent();
        }
        return nSize;
    }

    /**
     * 取/proc/[pid]/fd下的文件数
     *
     * @return 文件数，目录不存在或无法读取时返回Integer.MIN_VALUE
     */
    private int countFdsFromProc() {
        Log.d(TAG, "getFileDescriptorNumberFromFile");
        int nSize = Integer.MIN_VALUE;
        File fd = new File(String.format(PROC_FD_PATH_FORMAT, android.os.Process.myPid()));
        if (fd.isDirectory()) {
            final String[] list = fd.list();
            // File.list returns null on an I/O error, and in that case the failure value is kept.
            nSize = (list == null) ? nSize : list.length;
        }
        return nSize;
    }

    /**
     * 取ls -l的count
     */
    private int countFdsFromShell() {
        Log.d(TAG, "getFileDescriptorNumberFromShell");
        int nSize = Integer.MIN_VALUE;
        try {
            String command = String.format(CMD_COUNT_FDS, String.valueOf(android.os.Process.myPid()));
            ShellUtils.CommandResult result = ShellUtils.exec(command, false, 3000L, TimeUnit.MILLISECONDS);
            if (result.exitCode == 0) {
                // The output is the line count from wc -l with newlines removed, so '57\n' gives
                // 57. Null or non-numeric output throws, and the catch turns that into the failure
                // value.
                nSize = Integer.parseInt(result.output.replace("\n", ""));
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return nSize;
    }

    /**
     * 取ls -l的count
     */
    private int countFdsFromContent() {
        Log.d(TAG, "getFileDescriptorNumberFromContent");
        int nSize = Integer.MIN_VALUE;
        String strContent = getFdListing();
        if (strContent != null) {
            final String[] fdList = strContent.split("\n");
            // One line is subtracted from the listing, so a 5-line output counts as 4. An empty
            // string still splits into one element and counts as 0.
            nSize = fdList.length - 1;
        }
        return nSize;
    }

    /**
     * safe Number = 0.8*system default num，不小于FD_THRESHOLD的80%
     */
    private int computeMonitorLimit() {
        Log.d(TAG, "etMonitorLimit");
        // Scales the shell limit by 0.8 and never goes below 819. A limit of 32768 gives 26214,
        // while a failed lookup (Integer.MIN_VALUE) gives a large negative product, so 819 is
        // used.
        return (int) Math.max(getSystemFdLimit() * 0.8, FD_THRESHOLD * 0.8);
    }
}
