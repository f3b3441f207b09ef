/*
 * Java front for the native xlog library: a static block loads it, one of two one-shot setup paths
 * configures it, and write and writeJson then hand messages to native code under the module name
 * uelog. init and initWithName exclude each other: whichever runs first sets its flag under LOCK,
 * so a call to the other throws IllegalStateException, while repeating the same one returns at
 * once. init reads tuning values from the BLog SharedPreferences, which updateConfig rewrites for
 * the next init, and passes a BLogUpLoadImpl to native code as the uploader.
 */
package com.evsafen.sdk.blog;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evsafen.sdk.core.TraceCompat;
import com.evsafen.sdk.uelog.UELogHelper;

import java.io.File;

import org.json.JSONObject;

/**
 * 日志工具类
 */
public class BLog {

  static {
    // Runs once when the class is first used, before any native method here can be called, and is
    // traced so the library load time is visible.
    TraceCompat.beginSection("xlogLoadSo");
    System.loadLibrary("xlog");
    TraceCompat.endSection();
  }

  public static final String TRACK_FILE_PREFIX = "trackself-";
  public static final int DEFAULT_MAX_FILE_LENGTH = 100 * 1024;
  public static final int DEFAULT_MAX_FILE_COUNT = 10;


  /**
   * Levels run from 0 for verbose to 6 for none, and some names share a value, for example
   * LEVEL_WARN and LEVEL_WARNING are both 3.
   */
  public static final int LEVEL_DEFAULT = -1;
  public static final int LEVEL_DEBUG = 1;
  public static final int LEVEL_INFO = 2;
  public static final int LEVEL_NONE = 6;
  public static final int LEVEL_OFF = 6;
  public static final int LEVEL_WARN = 3;
  public static final int LEVEL_FATAL = 5;
  public static final int LEVEL_ERROR = 4;
  public static final int LEVEL_WARNING = 3;
  public static final int LEVEL_INFO_LOG = 2;
  public static final int LEVEL_DEBUG_LOG = 1;
  public static final int LEVEL_VERBOSE = 0;
  public static final int LEVEL_DEFAULT_LOG = 2;

  private static BLogUpLoadImpl upLoader;

  private final static String TAG = "BLog";

  public static final boolean CONSOLE_LOG_ENABLED = true;
  public static final boolean FILE_LOG_ENABLED = true;

  private static final String LOG_NAME = "uelog";

  private static String dirPath = null;
  private static String traceFilePath;

  private static SharedPreferences prefs;

  private static boolean initialized = false;
  private static boolean simpleInitialized = false;
  private static final Object[] LOCK = new Object[0];

  private static native void monitorBLLog();
  private static native void writeBLog(int level, String module, String message);
  private static native int initBLLog(int appenderMode, String logPreName, int logLevel,
      boolean consoleEnabled, boolean fileEnabled, String logDir,
      String internalDir, int threadPoolSize, int blogBufferSize,
      int readBuffSize, int deleteExpiredDays, int deleteExpiredSize,
      int reportDelayMs, boolean isNeedDumpEventToast, UpLoad upLoader);
  private static native void initThreadPool4Log(int coreSize, int maxSize);
  private static native void initLogTrackSelf(String path, int level, int maxSize, int maxCount);

  public static void init() {
    // Only the flag check and set are locked, so a second caller returns at once even while the
    // first is still setting up.
    synchronized (LOCK) {
      if (BLog.initialized) {
        return;
      }
      if (simpleInitialized) {
        throw new IllegalStateException("已经调用过simpleInit了！");
      }
      BLog.initialized = true;
    }
    // UELogHelper.registry.context must already be set, because it is read here and again through
    // getDirPath.
    SharedPreferences prefs = UELogHelper.registry.context.getSharedPreferences("BLog",
        Context.MODE_PRIVATE);
    BLog.prefs = prefs;
    initThreadPool4Log(1, 1);

    dirPath = getDirPath();
    Log.d(TAG, "dirpath = " + dirPath);
    // Each init names a fresh self-trace file after the current millisecond time, inside the log
    // directory.
    traceFilePath = getDirPath() + "/" + TRACK_FILE_PREFIX + System.currentTimeMillis();
    initTrackSelf();
    upLoader = new BLogUpLoadImpl();

    // The value in the thread pool slot is logInterval divided by 1000 and truncated, for example
    // 60500 gives 60.
    initBLLog(LEVEL_DEFAULT_LOG, LOG_NAME, LEVEL_ERROR, false,
        false, dirPath, "UELog", (int) (UELogHelper.logInterval / 1000),
        1000, 10 * 1024, 10 * 1024, 100, 50 * 1024 * 1024,
        true, upLoader);
    monitorBLLog();
  }

  /**
   * Alternative setup for a caller-supplied context, directory name and uploader. It skips
   * SharedPreferences and passes 0 for the self-trace level, size and count.
   */
  public static void initWithName(String name, Context context, UpLoad upload) {
    Log.d(TAG, "simpleInit name=" + name + ", simpleInit=" + BLog.simpleInitialized);
    synchronized (LOCK) {
      if (BLog.simpleInitialized) {
        return ;
      }
      if (BLog.initialized) {
        throw new IllegalStateException("已经调用过init了！");
      }
      BLog.simpleInitialized = true;
    }
    initThreadPool4Log(1, 1);
    String logDir = createLogDir(name, context);
    // traceFilePath is not set on this path, so getTrackFilePath keeps returning null.
    initLogTrackSelf(logDir + "/" + TRACK_FILE_PREFIX + System.currentTimeMillis(), 0, 0, 0);
    initBLLog(LEVEL_DEFAULT_LOG, LOG_NAME, LEVEL_ERROR, false,
        false, logDir, "UELog", 5,
        1000, 10 * 1024, 0, 100, 50 * 1024 * 1024,
        true, upload);
    monitorBLLog();
  }

  private static void initTrackSelf() {
    // Values saved by updateConfig win; on a first run the defaults give level 2, 100 KB files, at
    // most 10 files, and both upload and delete true.
    int level = prefs.getInt("level", LEVEL_DEFAULT_LOG);
    int maxFileLength = prefs.getInt("maxFileLength", DEFAULT_MAX_FILE_LENGTH);
    int maxFileCount = prefs.getInt("maxFileCount", DEFAULT_MAX_FILE_COUNT);
    boolean upload = prefs.getBoolean("upload", true);
    boolean delete = prefs.getBoolean("delete", true);
    Log.d(TAG,
        "initLogTrackSelf:level = " + level + ", maxFileLength = " + maxFileLength + ", maxFileCount = " + maxFileCount
            + ", upload = " + upload + ", delete = " + delete);
    initLogTrackSelf(traceFilePath, level, maxFileLength, maxFileCount);
    BLogRecorder.getInstance().checkLogFiles(upload, delete);
  }

  /**
   * Normalizes the settings and saves them for initTrackSelf on the next init, leaving the running
   * native logger unchanged. It does nothing before init, since prefs is still null then.
   */
  public static void updateConfig(int level, int maxFileLength, int maxFileCount,
      Boolean upload, Boolean delete) {
    SharedPreferences prefs = BLog.prefs;
    if (prefs == null) {
      return ;
    }
    // Clamps the level into 0 to 6, with -1 meaning the default: -1 becomes 2, 9 becomes 6 and -3
    // becomes 0.
    if (level == -1) {
      level = LEVEL_DEFAULT_LOG;
    } else if (level > LEVEL_NONE) {
      level = LEVEL_NONE;
    } else if (level < 0){
      level = 0;
    }
    // Zero or negative sizes and counts fall back to 100 KB and 10 files, and null flags fall back
    // to true.
    if (maxFileLength <= 0) {
      maxFileLength = DEFAULT_MAX_FILE_LENGTH;
    }
    if (maxFileCount <= 0) {
      maxFileCount = DEFAULT_MAX_FILE_COUNT;
    }
    if (upload == null) {
      upload = true;
    }
    if (delete == null) {
      delete = true;
    }
    prefs.edit()
        .putInt("level", level)
        .putInt("maxFileLength", maxFileLength)
        .putInt("maxFileCount", maxFileCount)
        .putBoolean("upload", upload)
        .putBoolean("delete", delete)
        .apply();
  }

  public static String getTrackFilePath() {
    return traceFilePath;
  }

  /**
   * Creates the blog directory lazily from UELogHelper.registry.context and caches the path in
   * dirPath.
   */
  @NonNull
  public static String getDirPath() {
    if (dirPath == null) {
      dirPath = createLogDir("blog", UELogHelper.registry.context);
    }
    return dirPath;
  }

  /**
   * Prefers app-specific external storage and falls back to the internal files directory when that
   * is unavailable. The mkdirs result is ignored, and the path is returned either way.
   */
  private static String createLogDir(String name, Context context) {
    File dir = context.getExternalFilesDir(null);
    if (dir == null) {
      dir = context.getFilesDir();
    }
    File path = new File(dir, name);
    path.mkdirs();
    return path.getPath();
  }

  public static void write(int level, String message) {
    writeBLog(level, LOG_NAME, message);
  }

  /**
   * JSON entries always go out at level 4, the same level that both init paths pass as logLevel.
   */
  public static void writeJson(JSONObject jsonObject) {
    writeBLog(LEVEL_ERROR, LOG_NAME, jsonObject.toString());
  }
}
