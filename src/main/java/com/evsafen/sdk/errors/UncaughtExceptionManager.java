/*
 * Gathers crash diagnostics for this process into flat string maps, and also offers helpers for
 * shell command output and thread dumps. buildCrashInfo fills a map with GlobalEnv values, Build
 * fields, a JSON device blob from getDeviceInfoJson and the throwable. When gid or deviceId is
 * still "UNKNOWN", it merges in the JSON map found in a shared private file, which
 * readSubProgressInfo reads under a shared FileLock. collectCrashInfo wraps buildCrashInfo and
 * lets each registered CrashInfoListener add or change entries in that same map before it is
 * returned. One lazily created ObjectMapper serves both JSON reading and JSON writing, and most
 * failures are logged rather than thrown.
 */
package com.evsafen.sdk.errors;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.util.DeviceUtils;
import com.evsafen.sdk.utils.NetworkUtils;
import com.evsafen.sdk.errors.util.ReflectDumper;
import com.evsafen.sdk.errors.util.StackTraceUtils;
import com.evsafen.sdk.errors.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UncaughtExceptionManager {
    private static final String logTag = "UncaughtExceptionManage";

    /**
     * Number of tries readSubProgressInfo makes for the shared lock, sleeping lockRetryDelayMs
     * after a try that yields a null lock.
     */
    public static final int maxLockAttempts = 3;

    public static final int lockRetryDelayMs = 10;
    /**
     * Passed to Application.getDir and joined with subProgressParamFileName in
     * getSubProgressParamFile, so every caller resolves the same file path.
     */
    private static final String subProgressDirName = "sub_progress_dir";
    private static final String subProgressParamFileName = "sub_progress_param.txt";

    /**
     * Called synchronously from collectCrashInfo with the map that will be returned, so an
     * implementation adds or overwrites keys by mutating info directly.
     */
    public interface CrashInfoListener {
        void onCrashInfoCollected(Thread t, Throwable e, Map<String, String> info);
    }

    /**
     * Created on first use by readSubProgressInfo or getDeviceInfoJson and then reused by both.
     */
    private static ObjectMapper objectMapper;

    /**
     * Additions synchronize on this list; collectCrashInfo iterates it in registration order.
     */
    private static final List<CrashInfoListener> exceptionListeners = new ArrayList<>();

    public static void addExceptionListener(CrashInfoListener listener) {
        synchronized (exceptionListeners) {
            exceptionListeners.add(listener);
        }
    }

    /**
     * Listeners run in registration order, so a later listener overwrites keys set by an earlier
     * one. Because the try wraps the whole loop, one listener that throws stops the remaining
     * ones, but the map is still returned.
     */
    public static Map<String, String> collectCrashInfo(@Nullable Thread t, @Nullable Throwable e, Application application) {
        Map<String, String> info = buildCrashInfo(e, application);
        try {
            for (CrashInfoListener listener : exceptionListeners) {
                listener.onCrashInfoCollected(t, e, info);
            }
        } catch (Throwable throwable) {
            Log.e(logTag, "Error while handle exception listener", throwable);
        }
        return info;
    }

    /**
     * Key order matters: fixed keys come first, then every environment entry with a non-empty key
     * and value (these can overwrite pid, gid, platform and the rest), then crashMsg and
     * crashStack, which no environment entry can override. A null throwable gives empty crashMsg
     * and crashStack. If any step throws, the map is returned with only the keys filled so far.
     */
    @NonNull
    public static Map<String, String> buildCrashInfo(@Nullable Throwable e, Application application) {
        Map<String, String> info = new HashMap<>();

        try {
            info.put("pid", GlobalEnv.getPid());
            info.put("gid", GlobalEnv.getEnvironment("gid") == null ? "UNKNOWN" : GlobalEnv.getEnvironment("gid"));
            info.put("vid", GlobalEnv.getVid());
            info.put("platform", "android");
            info.put("deviceId", GlobalEnv.getEnvironment("deviceId") == null ? "UNKNOWN" : GlobalEnv.getEnvironment("deviceId"));
            info.put("osVersion", Build.VERSION.RELEASE + "");
            info.put("isRooted", DeviceUtils.isRooted() + "");
            info.put("mobileBrand", Build.BRAND);
            info.put("mobileModel", Build.MODEL);
            info.put("deviceInfoJsonDetails",getDeviceInfoJson(application));
            info.put("buildType", getBuildType());
            // A new formatter is made on each call, using the default locale and time zone.
            info.put("crashTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            info.put("crashType", "1");
            info.put("appState", getAppState(application));
            // Milliseconds since UncaughtInitHelper.init recorded startTime, for example init at
            // 5000 and crash at 65000 gives "60000"; before init runs startTime is 0, so the whole
            // uptime is reported.
            info.put("durationOfUse", (SystemClock.elapsedRealtime() - UncaughtInitHelper.startTime) + "");
            Map<String, String> environments = GlobalEnv.getEnvironments();
            if (environments.size() > 0) {
                for (Map.Entry<String, String> entry : environments.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
                        info.put(key,value);
                    }
                }
            }
            info.put("crashMsg", e != null ? e.toString() + "" : "");
            info.put("crashStack", e != null ? StackTraceUtils.getStackTraceString(e) + "" : "");
            // fall back to the values shared by the other process
            if ("UNKNOWN".equals(info.get("gid")) || "UNKNOWN".equals(info.get("deviceId"))) {
                // putAll copies every key from the shared file, not just gid and deviceId, and
                // overwrites values already in the map; a missing or unreadable file adds nothing.
                info.putAll(readSubProgressInfo(application));
            }
        } catch (Throwable throwable) {
            Log.e(logTag, "Error while save crash info", throwable);
        }
        return info;
    }

    /**
     * Returns "unknown" when the service or the process list is unavailable. It returns
     * "foreground" only if the list holds an entry with this pid whose importance is
     * IMPORTANCE_FOREGROUND; otherwise it returns "background".
     */
    public static String getAppState(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return "unknown";
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                am.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return "unknown";
        }
        boolean isForeground = false;
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            if (processInfo.pid == android.os.Process.myPid() && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isForeground = true;
            }
        }
        return isForeground ? "foreground" : "background";
    }

    /**
     * Reads the file as one JSON object of string keys and values in 1024-byte chunks. Any
     * failure, such as a missing file or bad JSON, is logged and yields an empty map. The finally
     * block releases the lock before closing the stream that owns its channel.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> readSubProgressInfo(Application application) {
        File logDir = getSubProgressParamFile(application);
        FileInputStream fileInputStream = null;
        FileLock fileLock = null;
        try {
            fileInputStream = new FileInputStream(logDir);
            for (int i = 0; i < UncaughtExceptionManager.maxLockAttempts; i++) {
                try {
                    // A shared lock over the whole file lets several readers hold it together
                    // while blocking a writer that holds an exclusive lock; a shared lock needs a
                    // readable channel, which a FileInputStream gives.
                    fileLock = fileInputStream.getChannel().lock(0L, Long.MAX_VALUE, true);
                    if (fileLock == null) {
                        Thread.sleep(UncaughtExceptionManager.lockRetryDelayMs);//毫秒
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    Log.e(logTag, "getInfoLock Thread failed time:" + UncaughtExceptionManager.lockRetryDelayMs);
                }
            }
            byte[] buf = new byte[1024];
            int len;
            StringBuilder builder = new StringBuilder();
            while ((len = fileInputStream.read(buf)) != -1) {
                builder.append(new String(buf, 0, len));
            }
            if (objectMapper == null)
                objectMapper = new ObjectMapper();
            return objectMapper.readValue(builder.toString(), new TypeReference<HashMap<String, String>>() {
            });

        } catch (Exception e) {
            Log.e(logTag, StackTraceUtils.getStackTraceString(e));
        } finally {
            if (fileLock != null) {
                try {
                    fileLock.release();// 进程关闭会自动释放，这里显式调用
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new HashMap<>();
    }

    /**
     * The same path is watched by UncaughtInitHelper.startFileObserver, which is how the reader
     * and the watcher meet on one file.
     */
    public static File getSubProgressParamFile(Application application) {
        File dir = application.getDir(subProgressDirName, Context.MODE_PRIVATE);
        return new File(dir, subProgressParamFileName);
    }


    private static String getBuildType() {
        return GlobalEnv.isProduct() ? "prod" : (GlobalEnv.isBeta() ?  " beta" : "dev");
    }

    /**
     * Builds an object map, serialises it to JSON, and returns "" if serialisation fails. A null
     * application skips all collection and gives "{}". The memory block swallows any
     * RuntimeException, so the disk, network and RAM keys set before it survive.
     */
    private static String getDeviceInfoJson(Application application) {
        Map<String,Object> info  = new HashMap<>();
        if (application != null) {
            info.put("freeInternalDiskSpace",StorageUtils.getAvailableInternalStorage());
            info.put("freeExternalDiskSpace",StorageUtils.getAvailableExternalStorage());
            info.put("build", ReflectDumper.dumpFields(Build.class, null));
            info.put("buildVersionCode", ReflectDumper.dumpFields(Build.VERSION.class, null));
            info.put("WifiName",NetworkUtils.getIpAddresses(application)+"");
            info.put("networkType",NetworkUtils.getNetworkTypeName(application));
            info.put("appRam",DeviceUtils.getDalvikPrivateDirty(application)+" kb");
            Pair<Double,Double> pair = DeviceUtils.getMemoryMb(application);
            if(pair != null) {
                // For example, a pair of (3712.4, 7820.0) gives "3712MB(7820MB)", since %.0f
                // rounds to whole numbers.
                info.put("deviceRam", String.format(Locale.CHINA, "%.0fMB(%.0fMB)", pair.first, pair.second));
            }
            try {
                ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo process : runningApps) {
                    if (process.pid == android.os.Process.myPid()) {
                        // Asked for a single pid, so the result holds one element, read at index
                        // 0.
                        android.os.Debug.MemoryInfo[] processMemoryInfo = activityManager.getProcessMemoryInfo(new int[]{process.pid});
                        android.os.Debug.MemoryInfo myMemoryInfo = processMemoryInfo[0];
                        // getMemoryStats only exists from API 23, so older devices get only the
                        // six Pss and PrivateDirty fields.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            info.putAll(myMemoryInfo.getMemoryStats());
                        info.put("dalvikPss",myMemoryInfo.dalvikPss+"");
                        info.put("nativePss",myMemoryInfo.nativePss+"");
                        info.put("otherPss",myMemoryInfo.otherPss+"");
                        info.put("dalvikPrivateDirty",myMemoryInfo.dalvikPrivateDirty+"");
                        info.put("nativePrivateDirty",myMemoryInfo.nativePrivateDirty+"");
                        info.put("otherPrivateDirty",myMemoryInfo.otherPrivateDirty+"");
                    }
                }
            }catch (RuntimeException e){

            }
        }
        String result = "";
        try {
            if (objectMapper == null)
                objectMapper = new ObjectMapper();
            result = objectMapper.writeValueAsString(info);
        }catch (JsonProcessingException e){

        }
        return result;
    }

    /**
     * Runs the command on a thread named EXEC_SHELL and waits up to timeoutMs for it. The returned
     * text holds a header, the tail of stdout, all of stderr and the exit code. On timeout the
     * text gathered so far is returned with a "Timeout:" line, and the worker thread is not
     * stopped. Stdout is read to the end before stderr is read.
     */
    public static String execShellCommand(final String command, long timeoutMs, final int tailLength) {
        final StringBuilder result = new StringBuilder("------- " + command + " -------");
        try {
            final CountDownLatch latch = new CountDownLatch(1);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Process process = Runtime.getRuntime().exec(command);
                        String content = readStream(process.getInputStream());
                        if (!TextUtils.isEmpty(content)) {
                            // keep only the tail, starting at a line boundary when possible
                            if (content.length() > tailLength) {
                                // Trims to at most tailLength chars and starts after the first
                                // newline in that window. Example: length 1000 and tailLength 300
                                // give start 700; a newline at 750 keeps the text from 751 (249
                                // chars), and with no newline after 700 the last 300 chars are
                                // kept.
                                int start = content.length() - tailLength;
                                int idx = content.indexOf("\n", start);
                                if (idx > 0) {
                                    content = content.substring(idx + 1);
                                } else {
                                    content = content.substring(start);
                                }
                            }
                            result.append("\nresult:\n").append(content);
                        }
                        String errorResult = readStream(process.getErrorStream());
                        if (!TextUtils.isEmpty(errorResult)) {
                            result.append("\nerror:\n").append(errorResult);
                        }
                        // The exit code is appended before countDown, so a caller that is not
                        // timed out always sees it.
                        result.append("\nwaitFor: ").append(process.waitFor());
                        latch.countDown();
                        process.destroy();
                    } catch (Throwable throwable) {
                        String stackTrace = StackTraceUtils.getStackTraceString(throwable);
                        result.append("\n").append(stackTrace);
                        latch.countDown();
                        Log.e(logTag, stackTrace);
                    }
                }
            }, "EXEC_SHELL").start();
            // await returns early on countDown; a count still above zero means the worker had not
            // finished in time.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            if (latch.getCount() > 0) {
                result.append("\nTimeout: ").append(timeoutMs);
            }
            // The value is the length before this line itself is appended.
            result.append("\nend_length: ").append(result.length());
            String output = result.toString();
            Log.i(logTag, command + " -> length: " + output.length());
            return output;
        } catch (Throwable throwable) {
            String stackTrace = StackTraceUtils.getStackTraceString(throwable);
            result.append("\n").append(stackTrace);
            Log.e(logTag, stackTrace);
            return result.toString();
        }
    }

    /**
     * Joins the lines with '\n' and drops a trailing newline, because readLine strips line
     * terminators; the bytes are decoded as UTF-8.
     */
    private static String readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
        String line;
        while (true) {
            line = br.readLine();
            if (line == null) break;
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        in.close();
        br.close();
        return sb.toString();
    }


    /**
     * Takes a snapshot of every live thread's stack. It returns "" when there are none and null if
     * anything throws.
     */
    public static String dumpAllThreadStacks() {
        try {
            Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
            if (threads == null || threads.isEmpty()) {
                return "";
            }
            List<Pair<Thread, StackTraceElement[]>> threadList = new ArrayList<>();
            for (Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet()) {
                threadList.add(new Pair<>(entry.getKey(), entry.getValue()));
            }
            // well-known threads are listed first, the rest by name
            final Map<String, String> threadOrder = new HashMap<>();
            // The keys "1" to "4" are compared as strings against the plain names of other
            // threads, so these four sort ahead of names that start with a letter. A null name
            // maps to "" and sorts first, while a name comparing below "1", such as one starting
            // with "0", also comes before them.
            threadOrder.put("main", "1");
            threadOrder.put("mqt_js", "2");
            threadOrder.put("mqt_native_modules", "3");
            threadOrder.put("AsyncTask #1", "4");
            Collections.sort(threadList, new Comparator<Pair<Thread, StackTraceElement[]>>() {
                @Override
                public int compare(Pair<Thread, StackTraceElement[]> o1, Pair<Thread, StackTraceElement[]> o2) {
                    return orderKey(o1.first.getName()).compareTo(orderKey(o2.first.getName()));
                }

                public String orderKey(String s) {
                    return s == null ? "" : (threadOrder.containsKey(s) ? threadOrder.get(s) : s);
                }
            });
            StringBuilder builder = new StringBuilder();
            builder.append("ThreadCount: ").append(threadList.size());
            for (Pair<Thread, StackTraceElement[]> pair : threadList) {
                final Thread thread = pair.first;
                // Each block looks like "[Thread: main State:RUNNABLE Priority:5]", followed by
                // one indented frame per line.
                builder.append("\n[Thread: ").append(thread.getName()).append(" State:").append(thread.getState()).append(" Priority:").append(thread.getPriority()).append("]");
                for (StackTraceElement element : pair.second) {
                    builder.append("\n    ").append(element.getClassName())
                            .append(".").append(element.getMethodName())
                            .append("(").append(element.getFileName())
                            .append(":").append(element.getLineNumber()).append(")");
                }
                builder.append("\n");
            }
            return builder.toString();
        } catch (Throwable throwable) {
            Log.e(logTag, StackTraceUtils.getStackTraceString(throwable));
            return null;
        }
    }
}
