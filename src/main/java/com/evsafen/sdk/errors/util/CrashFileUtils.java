/*
 * Writes, reads and deletes crash files and builds their paths. A file holds 'bcp', the format
 * version as a 4-byte little-endian int, six fields in a fixed order (params, crash stack, logcat,
 * event log, page history, thread info), and a closing 'bcp'. Each field is 'bcp', a 4-byte
 * little-endian length, then that many bytes. writeCrashFile and readCrashFile must walk the
 * fields in the same order, because nothing in the file names them. Paths are built inside a
 * private app directory that is looked up once and cached.
 */
package com.evsafen.sdk.errors.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.IllegalFormatFlagsException;
import java.util.Locale;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * CrashFile读写、删除<br>
 * Crash的dump格式:
 * <table border="0" cellspacing="0" cellpadding="5">
 *     <tr><td align="center" colspan=17>格式</td></tr>
 *     <tr><td align="center" colspan=16>总长度根据具体内容可变</td></tr>
 *     <tr><td align="center" colspan=16>固定值'bcp'</td></tr>
 *     <tr><td align="center">值:1</td></tr>
 *     <tr><td align="center" colspan=2>FORMAT_VERSION<br/>4bytes小端字节序</td></tr>
 *     <tr><td align="center" colspan=13>params数据</td></tr>
 *     <tr><td align="center" colspan=13>崩溃栈数据</td></tr>
 *     <tr><td align="center" colspan=13>logcat数据</td></tr>
 *     <tr><td align="center" colspan=13>eventlog数据</td></tr>
 *     <tr><td align="center" colspan=13>pageHistory数据</td></tr>
 *     <tr><td align="center" colspan=13>threadInfo数据</td></tr>
 *     <tr><td align="center" colspan=16>固定值'bcp'</td></tr>
 *     <tr><td align="center">名字</td><td align="center" colspan=7>len<br/></td><td align="center" colspan=8>内容</td></tr>
 *     <tr><td align="center">固定值'bcp'</td>
 *         <td align="center" colspan=4>DataLength<br/>不包括类型字段本身的长度4bytes小端字节序</td>
 *         <td align="center" colspan=9>DataContent</td></tr>
 * </table>
 */
public class CrashFileUtils {
    // 总文件格式版本号，每次修改文件格式的时候记得增加此版本号
    public static final int FORMAT_VERSION = 1;

    // CrashParams字段
    public static final String KEY_PARAMS = "params";
    // crash时的栈
    public static final String KEY_CRASH_STACK = "crashStack";
    // crash时的logcat
    public static final String KEY_ANDROID_LOGCAT = "androidLogcat";
    // crash时的androidEvent
    public static final String KEY_ANDROID_EVENT = "androidEvent";
    // 历史页面列表，字符串
    public static final String KEY_PAGE_HISTORY = "pageHistory";
    // 文本数据，thread数据
    public static final String KEY_THREAD_INFO = "threadInfo";

    // dump文件名规则
    public static final String DUMP_FILE_PATTERN = "^\\d{14}--[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{8}-[a-z0-9]{8}\\.dmp";
    // java Crash文件名规则
    public static final String BCP_FILE_PATTERN = "^[0-9_]{20}\\w+_\\d{4}.bcp";

    /**
     * Marker written at the start and end of the file and before every field. Readers compare
     * against it to detect a file that is not in this layout.
     */
    private static final String MAGIC = "bcp";

    /**
     * Set on the first getLogDir call. Later calls reuse it whatever Context they pass.
     */
    private static File logDir = null;

    public static boolean writeCrashFile(String fileName
            , String params, byte [] stack, String logcat, String androidEvent, String historyPageStack, String threadInfo) throws IOException {
        BufferedSink writer = null;
        try {
            // Okio.sink on a File replaces any existing file of that name rather than appending to
            // it.
            writer = Okio.buffer(Okio.sink(new File(fileName)));
            // 写入文件头'magic:bcp'
            writer.writeUtf8(MAGIC);
            // 写入数据版本号值:FORMAT_VERSION
            writer.writeIntLe(FORMAT_VERSION);
            // 写入文件数据
            // 写入params数据
            writeString(writer, params);
            // 写入异常信息
            writeBytes(writer, stack);
            // 写入logcat数据
            writeString(writer,  logcat);
            // 写入androidEvent数据
            writeString(writer,  androidEvent);
            // 写入pageHistory数据
            writeString(writer,  historyPageStack);

            // 写入threadInfo数据
            writeString(writer,  threadInfo);

            // The trailing marker lets the reader confirm it consumed exactly six fields and
            // nothing was cut off.
            writer.writeUtf8(MAGIC);

            // The method either returns true or throws an IOException, so a failed write never
            // comes back as false.
            return true;
        } finally {
            if (writer != null) {
                // Closing flushes the buffered bytes to disk, so the file is complete only after
                // this.
                writer.close();
            }
        }
    }

    private static void writeString(BufferedSink writer, String data) throws IOException {
        writer.writeUtf8(MAGIC);
        // A null string is written as a zero length with no content, exactly like an empty string,
        // and readCrashFile then leaves that field out of its map.
        if (data == null) {
            writer.writeIntLe(0);
        } else {
            writer.writeIntLe(data.getBytes().length);
            // 写入data
            writer.writeUtf8(data);
        }
    }

    private static void writeBytes(BufferedSink writer, byte [] stack) throws IOException {
        writer.writeUtf8(MAGIC);
        // Same framing as writeString, but the raw bytes are written unchanged. For example, a
        // 3-byte stack becomes 'bcp', then 03 00 00 00, then the 3 bytes.
        writer.writeIntLe(stack == null ? 0 : stack.length);
        // 写入data
        if (stack != null) {
            writer.write(stack);
        }
    }


    /**
     * Returns a map keyed by the KEY_ constants: params as a String and the other five fields as
     * byte arrays, with only fields of nonzero length present. A wrong marker or version throws
     * IllegalFormatFlagsException, and a file that ends early throws Okio's EOFException.
     */
    public static HashMap<String, Object> readCrashFile(String fileName) throws IOException {
        BufferedSource reader = null;
        try {
            reader = Okio.buffer(Okio.source(new File(fileName)));

            HashMap<String, Object> retMap = new HashMap<>();
            // 读取magic
            String magic = reader.readUtf8(MAGIC.length());
            // 判断'bcp'是否正确
            if (!MAGIC.equals(magic)) {
                throw new IllegalFormatFlagsException("file is not well-formed");
            }

            // 读取版本号
            int ver = reader.readIntLe();
            // Only the current FORMAT_VERSION is accepted, so files written under another version
            // are rejected rather than misread.
            if (ver != FORMAT_VERSION) {
                throw new IllegalFormatFlagsException("file is not well-formed");
            }

            // 读取params字段
            readField(reader, KEY_PARAMS, retMap, true);

            // 读取CrashStack字段
            readField(reader, KEY_CRASH_STACK, retMap, false);

            // 读取AndrodiLogcat字段
            readField(reader, KEY_ANDROID_LOGCAT, retMap, false);
            readField(reader, KEY_ANDROID_EVENT, retMap, false);

            readField(reader, KEY_PAGE_HISTORY, retMap, false);

            readField(reader, KEY_THREAD_INFO, retMap, false);

            // 读取magic
            magic = reader.readUtf8(MAGIC.length());
            // 判断'bcp'是否正确
            if (!MAGIC.equals(magic)) {
                throw new IllegalFormatFlagsException("file is not well-formed");
            }

            return retMap;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private static void readField(BufferedSource reader, String fieldName, HashMap<String, Object> retMap, boolean isText)
            throws IOException, IllegalFormatException {
        // 读取magic
        String magic = reader.readUtf8(MAGIC.length());
        // 判断'bcp'是否正确
        if (!MAGIC.equals(magic)) {
            throw new IllegalFormatFlagsException("file is not well-formed");
        }

        // 读取字段长度
        int len = reader.readIntLe();
        // A zero length reads no content and adds no key, so callers must treat an absent key as
        // an empty field.
        if (len != 0) {
            // Only params is decoded as UTF-8 text. The other fields come back as raw bytes, and
            // callers decode them themselves.
            if (isText) {
                String jsonString = reader.readUtf8(len);
                retMap.put(fieldName, jsonString);
            } else {
                byte[] bytes = reader.readByteArray(len);
                retMap.put(fieldName, bytes);
            }
        }
    }

    public static byte[] readBytes(String fileName) throws IOException {
        BufferedSource reader = null;
        try {
            reader = Okio.buffer(Okio.source(new File(fileName)));
            // Reads the whole file into a single in-memory array.
            return reader.readByteArray();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * 删除文件
     * @param filePaths 要删除的文件路径，可多个，空路径会被跳过
     * @return <ul>
     *     <li>true: 参数不为null，且文件全部删除成功</li>
     *     <li>false: 参数为null，或有一个或几个文件不存在或删除失败</li>
     * </ul>
     */
    public static boolean deleteFiles(String ...filePaths) {
        // Once any path fails, ret stays false, but the remaining files are still deleted. Empty
        // paths are skipped without affecting the result, so an array holding only empty paths
        // returns true.
        boolean ret = false;
        if (filePaths != null) {
            ret = true;
            for (String filePath : filePaths) {
                if (TextUtils.isEmpty(filePath)) {
                    continue;
                }

                File file = new File(filePath);
                // A path that names a directory counts as a failure and is not deleted.
                if (!(file.exists() && file.isFile())) {
                    ret = false;
                    continue;
                }

                boolean ans = file.delete();
                // Once ret is false it stays false; otherwise it takes the result of this delete.
                ret = !ret ? false : ans;
            }
        }
        return ret;
    }

    /**
     * 获取Crash文件目录
     * @param context {@link Context}
     * @return Crash文件目录
     */
    public static File getLogDir(Context context) {
        if (logDir != null) {
            return logDir;
        }
        // Context.getDir creates the directory when it is missing and places it under the app's
        // data directory with an app_ prefix.
        logDir = context.getDir("crashLog", Context.MODE_PRIVATE);
        return logDir;
    }

    /**
     * 生成Crash文件路径
     * @param context {@link Context}
     * @param isNative 是否是C库Crash
     * @return 文件路径<br>
     *     命名规则: Crash文件目录/yyyy_MM_dd_HH_mm_ss_{so|java}_XXXX.bcp
     */
    public static String createLogFileName(Context context, boolean isNative) {
        // The random suffix runs from 0 to 9999 and is zero-padded to four digits, so a Java crash
        // name ends like _java_0042.bcp. Two crashes in the same second get different names unless
        // their random numbers match.
        return String.format(Locale.CHINA, "%s/%s_%s_%04d.bcp", getLogDir(context).getAbsolutePath(),
                new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA).format(new Date()),
                isNative ? "so" : "java" , (int) (Math.random() * 10000));
    }

}
