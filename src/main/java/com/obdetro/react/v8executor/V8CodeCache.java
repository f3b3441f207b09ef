/*
 * Stores code-cache byte blobs as files under the app's files directory, with one platform entry
 * per key and business entries per key and integer version. Writes go to a .temp sibling first and
 * are then renamed over the old file. Reads return null for missing, empty or unreadable files,
 * and pruneBizCache deletes old versions of one app. I/O errors are logged rather than thrown, so
 * callers must treat null or an absent file as a cache miss.
 */
package com.obdetro.react.v8executor;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileDirUtils;
import com.evsafen.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public final class V8CodeCache {

  private static final String LOG_TAG = "V8CodeCache";

  private static final String CACHE_DIR = "/v8-code-cache";
  /**
   * Joins key and version in file names; pruneBizCache splits names on this character, so keys
   * must not contain it.
   */
  private static final String SEPARATOR = "|";
  private static final String PLATFORM_DIR = "/platform";
  private static final String BIZ_DIR = "/biz";
  private static final String TEMP_SUFFIX = ".temp";

  public static boolean hasPlatformCache(String key) {
    return platformFile(key).exists();
  }

  /**
   * A failed write returns before the rename step below, so the existing cache is kept.
   * Errors are logged, not thrown.
   */
  public static void writePlatformCache(String key, byte[] data) {
    File cacheFile = platformFile(key);
    File tempFile = platformTempFile(key);
    // The mkdirs result is ignored; if the directory cannot be created, opening the sink fails
    // with an IOException and the write is logged and abandoned.
    cacheFile.getParentFile().mkdirs();

    BufferedSink sink = null;

    try {
      sink = Okio.buffer(Okio.sink(tempFile));
      sink.write(data);
      sink.flush();
    } catch (IOException e) {
      Logger.reportError(LOG_TAG, "Error while writing code cache file " + tempFile.getName(), e);
      return;
    } finally {
      FileDirUtils.closeQuietly(sink);
    }

    // The old file is deleted before the rename; if that deletion fails the rename is skipped,
    // leaving both the old cache and the .temp file in place.
    if (cacheFile.exists() && !cacheFile.delete()) {
      Logger.reportError(LOG_TAG, String.format("Cannot delete raw code cache %s", cacheFile.getName()));
    } else if (!tempFile.renameTo(cacheFile)) {
      Logger.reportError(LOG_TAG, String.format("Error rename %s to %s",
          tempFile.getName(), cacheFile.getName()));
    }
  }

  public static byte[] readPlatformCache(String key) {
    byte[] data = null;
    File cacheFile = platformFile(key);

    // A missing, non-regular or zero-length file counts as a miss and returns null without being
    // opened.
    if (!cacheFile.isFile() || cacheFile.length() <= 0) {
      return data;
    }

    BufferedSource in = null;

    try {
      in = Okio.buffer(Okio.source(cacheFile));
      // Reads the whole file into memory; on IOException data stays null.
      data = in.readByteArray();
    } catch (IOException e) {
      Logger.reportError(LOG_TAG, "Error while reading code cache file " + cacheFile.getName(), e);
    } finally {
      FileDirUtils.closeQuietly(in);
    }

    return data;
  }

  public static boolean hasBizCache(String key, int version) {
    return bizFile(key, version).exists();
  }

  /**
   * Same temp-then-rename sequence as writePlatformCache, applied to the versioned biz file.
   */
  public static void writeBizCache(String key, int version, byte[] data) {
    File cacheFile = bizFile(key, version);
    File tempFile = bizTempFile(key, version);
    cacheFile.getParentFile().mkdirs();

    BufferedSink sink = null;

    try {
      sink = Okio.buffer(Okio.sink(tempFile));
      sink.write(data);
      sink.flush();
    } catch (IOException e) {
      Logger.reportError(LOG_TAG, "Error while writing code cache file " + tempFile.getName(), e);
      return;
    } finally {
      FileDirUtils.closeQuietly(sink);
    }

    if (cacheFile.exists() && !cacheFile.delete()) {
      Logger.reportError(LOG_TAG, String.format("Cannot delete raw code cache %s", cacheFile.getName()));
    } else if (!tempFile.renameTo(cacheFile)) {
      Logger.reportError(LOG_TAG, String.format("Error rename %s to %s",
          tempFile.getName(), cacheFile.getName()));
    }
  }

  /**
   * Deletes every biz file of appId whose version is below minVersion, oldest version first; temp
   * files are grouped with their version and removed too.
   */
  public static void pruneBizCache(String appId, int minVersion) {
    File dir = new File(ApplicationUtil.getContext().getFilesDir() + CACHE_DIR, BIZ_DIR);
    Map<Integer, List<File>> files = new HashMap<>();

    // Null when the biz directory is missing or cannot be listed, e.g. before any biz write.
    File[] entries = dir.listFiles();
    if (entries == null) {
      return;
    }

    for (File file : entries) {
      String fileName = file.getName();

      if (!fileName.startsWith(appId + SEPARATOR)) {
        continue;
      }

      try {
        // For "app|12.temp" the text after the separator is "12.temp" and the part before the
        // first dot parses to 12; non-digits or nothing after the separator throw and the file is
        // skipped.
        int version = Integer.parseInt(fileName.split("\\|")[1].split("\\.")[0]);
        List<File> group = files.get(version);

        if (group == null) {
          group = new ArrayList<>();
          files.put(version, group);
        }

        group.add(file);
      } catch (Exception e) {
        // skip files whose name carries no numeric version
      }
    }

    // Versions are taken smallest first, so the first one at or above minVersion ends the loop and
    // keeps it and all newer ones; with {3, 5, 8} and minVersion 5 only version 3 is deleted.
    while (!files.isEmpty()) {
      int version = Collections.min(files.keySet());

      if (version >= minVersion) {
        // nothing to do
        return;
      }

      List<File> group = files.remove(version);

      for (File file : group) {
        file.delete();
      }
    }
  }

  /**
   * Same null-on-miss read as readPlatformCache, for the key and version file.
   */
  public static byte[] readBizCache(String key, int version) {
    byte[] data = null;
    File cacheFile = bizFile(key, version);

    if (!cacheFile.isFile() || cacheFile.length() <= 0) {
      return data;
    }

    BufferedSource in = null;

    try {
      in = Okio.buffer(Okio.source(cacheFile));
      data = in.readByteArray();
    } catch (IOException e) {
      Logger.reportError(LOG_TAG, "Error while reading code cache file " + cacheFile.getName(), e);
    } finally {
      FileDirUtils.closeQuietly(in);
    }

    return data;
  }

  private static File platformFile(String key) {
    // The child name starts with a slash but still resolves under the cache directory, giving a
    // file named "platform|key" directly there rather than inside a platform folder.
    return new File(ApplicationUtil.getContext().getFilesDir() + CACHE_DIR, PLATFORM_DIR + SEPARATOR + key);
  }

  /**
   * Same name as the final file plus the .temp suffix, so the rename stays within one directory.
   */
  private static File platformTempFile(String key) {
    return new File(ApplicationUtil.getContext().getFilesDir() + CACHE_DIR, PLATFORM_DIR + SEPARATOR + key + TEMP_SUFFIX);
  }

  private static File bizFile(String key, int version) {
    // Biz files live in the biz subfolder and are named key|version, the format pruneBizCache
    // parses.
    return new File(ApplicationUtil.getContext().getFilesDir() + CACHE_DIR + BIZ_DIR, key + SEPARATOR + version);
  }

  private static File bizTempFile(String key, int version) {
    return new File(ApplicationUtil.getContext().getFilesDir() + CACHE_DIR + BIZ_DIR, key + SEPARATOR + version + TEMP_SUFFIX);
  }
}
