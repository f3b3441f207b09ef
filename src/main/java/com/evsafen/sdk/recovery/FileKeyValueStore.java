/*
 * Stores string key-value pairs in one text file: a header line, a line holding the entry count,
 * then one key-separator-value line per entry. Every read parses the whole file and every write
 * rewrites it from a map; put reads the map, changes one entry and rewrites the file while holding
 * the write lock. The read-write lock belongs to the instance, so it orders access only through
 * one store object, not between separate instances on the same file. Read failures produce an
 * empty or partial map rather than an exception.
 */
package com.evsafen.sdk.recovery;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 模拟SharedPreferences使用，实现键值存储功能
 */

public class FileKeyValueStore {

    /**
     * The first line must equal this exactly; any other first line makes readAll return an empty
     * map.
     */
    private static final String FILE_MAP_HEADER = "--FILE_MAP--";
    /**
     * An entry whose key or value contains the separator splits into more than two parts and is
     * dropped on read, e.g. "a_:_b_:_c" gives three parts. An empty value is dropped too, because
     * split discards trailing empty strings, so "k_:_" gives one part.
     */
    private static final String KEY_VALUE_SEPARATOR = "_:_";
    private final File file;
    private final ReentrantReadWriteLock.ReadLock readLock;
    private final ReentrantReadWriteLock.WriteLock writeLock;

    public FileKeyValueStore(File file) {
        this.file = file;
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
    }

    public String get(String key) {
        return readAll().get(key);
    }

    /**
     * Returns a new mutable HashMap on every call, so callers can change it without affecting the
     * file.
     */
    public Map<String, String> readAll() {
        readLock.lock();
        HashMap<String, String> map = new HashMap<>();
        BufferedSource source = null;
        try {
            if (!file.exists()) {
                return map;
            }
            source = Okio.buffer(Okio.source(file));
            if (!FILE_MAP_HEADER.equals(source.readUtf8Line())) {
                return map;
            }
            String s = source.readUtf8Line();
            // A missing or non-numeric count line throws NumberFormatException, which is caught below.
            int size = Integer.parseInt(s);
            for (int i = 0; i < size; i++) {
                // If the file has fewer lines than the count says, line is null and reading stops.
                String line = source.readUtf8Line();
                if (line == null) {
                    break;
                }
                String[] split = line.split(KEY_VALUE_SEPARATOR);
                if (split.length == 2) {
                    map.put(split[0], split[1]);
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException ignore) {
            }
            readLock.unlock();
        }
        return map;
    }

    /**
     * Works while holding the write lock: ReentrantReadWriteLock lets the thread that holds the
     * write lock also take the read lock inside readAll, and take the write lock again inside
     * writeAll. Returns the previous value, or null when there was none or the write failed.
     */
    public String put(String key, String value) {
        writeLock.lock();
        try {
            Map<String, String> map = readAll();
            String oldValue = map.get(key);
            // Skips the file rewrite when the key already holds an equal value.
            if (oldValue != null && oldValue.equals(value)) {
                return oldValue;
            }
            oldValue = map.put(key, value);
            if (writeAll(map)) {
                return oldValue;
            } else {
                return null;
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Okio.sink truncates the file, so the map passed in replaces every stored entry. Returns
     * false if an IOException is thrown while opening or writing the file.
     */
    public boolean writeAll(Map<String, String> map) {
        writeLock.lock();
        BufferedSink sink = null;
        try {
            if (!file.exists()) {
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
            }
            sink = Okio.buffer(Okio.sink(file));
            // The count goes before the entries and bounds readAll's loop. No newline follows the
            // last entry.
            sink.writeUtf8(FILE_MAP_HEADER + "\n" + map.size());
            Set<Map.Entry<String, String>> entries = map.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                sink.writeUtf8("\n" + entry.getKey() + KEY_VALUE_SEPARATOR + entry.getValue());
            }
            return true;
        } catch (IOException e) {
        } finally {
            try {
                if (sink != null) {
                    sink.close();
                }
            } catch (IOException ignore) {
            }
            writeLock.unlock();
        }
        return false;
    }

    /**
     * Falls back to defValue when the key is missing or its value does not parse, e.g. "abc" or a
     * stored null both return defValue.
     */
    public static int getInt(Map<String, String> map, String key, int defValue) {
        String defaultString = Integer.toString(defValue);
        try {
            return Integer.parseInt(getString(map, key, defaultString));
        } catch (Exception ignore) {
        }
        return defValue;
    }

    /**
     * Returns the stored value whenever the key is present, even if that value is null.
     */
    public static String getString(Map<String, String> map, String key, String defValue) {
        if (map != null && map.containsKey(key)) {
            return map.get(key);
        }
        return defValue;
    }
}
