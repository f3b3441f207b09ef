/*
 * Keeps log records in app-specific external storage. The layout is a base directory, one
 * subdirectory per log name, and data files inside each subdirectory. Every directory and file
 * gets a random Base64 name, which is read from CRConfigStore and reported through
 * CRDataManager.callback. writeLog is the write path. It checks the base directory, resolves the
 * subdirectory, applies size limits with either a drop-new or a delete-oldest policy, picks the
 * current file or starts a new one, and appends a record framed as a 4-byte big-endian id, a
 * 4-byte size and the payload. readAllLogs and readLogFile walk the same framing and check each
 * framed size against the size stored for that id. fileByName caches resolved subdirectories, and
 * the class itself does no locking.
 */
package com.evsafen.sdk.cutandroll;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.evsafen.sdk.utils.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class LogFileManager {
    private static LogFileManager instance;

    private static final String TAG = LogFileManager.class.getName();
    private static final int BUFFER_SIZE = 1024;
    /**
     * 10,485,760 bytes; on read, a framed size above this is treated as corruption and stops
     * reading the file.
     */
    private static final int MAX_LOG_SIZE = 1024 * 10 * 1024;
    /**
     * Used by isOverLimit when CRConfigStore has no per-name limit.
     */
    private static final int DEFAULT_DIR_LIMIT = 1024 * 1024 * 50; //默认文件夹大小限制50M
    private static final int MAX_RETRY = 3; //生成文件名字最大尝试次数
    private static final int MEGABYTE = 1024 * 1024; //字节

    /**
     * 基目录大小限制默认为：512M。
     */
    static final long MAX_DIR_SIZE = 512L * MEGABYTE;
    /**
     * 到达存储上限前预留的1M空间。
     */
    static final long ONE_MB = MEGABYTE;
    /**
     * Id占用字符串长度
     */
    static final int HEADER_ID_BYTES = 4;

    /**
     * size占用字符串长度
     */
    static final int HEADER_SIZE_BYTES = 4;

    /**
     * 超过存储上限，新数据被丢弃
     */
    static final int RESULT_DROPPED = 1;

    /**
     * 写入文件成功
     */
    static final int RESULT_WRITTEN = 2;

    /**
     * 写入文件失败
     */
    static final int RESULT_FAILED = 0;
    /**
     * 基目录路径，其下存储所有切卷向量的目录。
     */
    private File cacheDir;

    /**
     * Maps each log name to its subdirectory; an entry is added only after that directory exists
     * on disk.
     */
    private Map<String, File> fileByName;

    private WeakReference<Context> contextRef;

    /**
     * Only the application context is kept, through a weak reference, and initDir runs
     * immediately.
     */
    private LogFileManager(Context context) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        fileByName = new HashMap<>();
        initDir();
    }

    /**
     * Only the context from the first call is used; later calls ignore their argument.
     */
    public static LogFileManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LogFileManager.class) {
                if (instance == null) {
                    instance = new LogFileManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * 初始化文件夹，如果sp文件没有存储基目录会在/files目录下新建，目录随机名，如果有则会在/files目录下读取文件夹名。
     */
    private void initDir() {
        String name;
        Context context = contextRef.get();
        // The base directory sits under the app's external files directory.
        File outPath = context.getExternalFilesDir(null);
        int i = 0;
        File path;
        final String baseDir = CRConfigStore.getInstance().getBaseDir();
        if (TextUtils.isEmpty(baseDir)) {
            do {
                name = generateFileName();
                path = new File(outPath, name);
            } while (!ensureDirectory(path) && ++i < MAX_RETRY);

            cacheDir = path;
            CRDataManager.callback.onBaseDirCreated(name);
        } else {
            cacheDir = new File(outPath, baseDir);
            //防止可能文件夹被删除
            if (!ensureDirectory(cacheDir)) {
                UeLogHelper.getInstance().logNativeMessage("滚动跟目录创建失败，重新创建！");
                // Only the stored name is cleared, so a later initDir generates a new base
                // directory; for now writeLog keeps calling ensureDirectory on cacheDir and fails
                // while it can't be created.
                CRConfigStore.getInstance().removeBaseDir();
            }
        }
    }

    /**
     * 获取cacheDir下对应的子文件夹，如果没有则新建该文件夹。
     */
    File createLogFile(String fileName) {
        File result;
        // CRConfigStore maps the log name to its subdirectory name; empty means the name has no
        // directory yet.
        String dirName = CRConfigStore.getInstance().getString(fileName);
        if (TextUtils.isEmpty(dirName)) {
            String name2;
            int i = 0;
            do {
                name2 = generateFileName();
                result = new File(cacheDir, name2);
            } while (!ensureDirectory(result) && ++i < MAX_RETRY);
            CRDataManager.callback.onDirCreated(fileName, name2);
        } else {
            result = new File(cacheDir, dirName);
        }
        // If the directory can't be created, the File is returned uncached, so the next getFile
        // call tries again.
        if (ensureDirectory(result)) {
            //将这个文件存入map中
            fileByName.put(fileName, result);
        }

        return result;
    }

    /**
     * 从map中获取文件若没有创建确保文件或文件夹已存在
     */
    public File getFile(String fileName) {
        // A cache hit does not check that the directory still exists; writeLog does that check
        // itself.
        if (fileByName.containsKey(fileName)) {
            return fileByName.get(fileName);
        } else {
            return createLogFile(fileName);
        }
    }

    /**
     * 在对应子文件夹下生成一个随机命名且尚不存在的文件。
     */
    private File createSubFile(String nameTmp) {
        // Avoids an existing name up to 3 times; the file is not created here and first appears on
        // disk when a record is appended.
        File parent = getFile(nameTmp);
        String name;
        int i = 0;
        File result;
        do {
            name = generateFileName();
            result = new File(parent, name);
        } while (result.exists() && ++i < MAX_RETRY);
        CRDataManager.callback.onFileCreated(nameTmp, name);
        return result;
    }

    /**
     * Returns RESULT_WRITTEN, RESULT_DROPPED or RESULT_FAILED; the caller removes the pending
     * record only for the first two.
     */
    int writeLog(CRPendingWrite command) {
        //确保父类文件夹存在
        if (!ensureDirectory(cacheDir)) {
            return RESULT_FAILED;
        }
        String fileName = command.name;

        boolean written;
        // The first write for a name only sets up its subdirectory and falls through to
        // RESULT_FAILED, so the record stays pending and is written on a later call.
        if (!fileByName.containsKey(fileName)) {
            createLogFile(fileName);
            //确保文件夹存在
        } else if (ensureDirectory(fileByName.get(fileName))) {
            // The next record id is the stored last id plus one.
            int itemId = CRConfigStore.getInstance().getItemId(fileName) + 1;
            //超过存储上限时，按丢弃策略丢弃新数据或删除最老的文件
            if (isOverLimit(fileName)) {
                if (CRConfigStore.getInstance().getThrowType(fileName) == CRHelper.UpperLimitThrowType.THROW_NEW) {
                    // A dropped record still uses up its id, so ids stay unique across dropped and
                    // written records.
                    CRConfigStore.getInstance().setItemId(fileName, itemId);
                    return RESULT_DROPPED;
                } else {
                    // Frees the oldest file and then carries on writing this record.
                    deleteOldest(fileName, 1);
                    UeLogHelper.getInstance().logNativeMessage("data upper limit throw old data");
                }
            }

            String lastFileName = CRConfigStore.getInstance().getLastFile(fileName);
            boolean hasSendFileName = CRConfigStore.getInstance().hasSendableFile(fileName);
            //当有信号通知说这个文件已经可以发送了
            if (command.type == 3) {
                CRConfigStore.getInstance().setCanSend(lastFileName, true);
                CRDataManager.callback.onFileReady(fileName, lastFileName);
                return RESULT_WRITTEN;
            }
            File file=null;
            //上一个文件已被标记成可上传状态或不存在时新建文件
            if (hasSendFileName || TextUtils.isEmpty(lastFileName)) {
                file = createSubFile(fileName);
            } else {
                //获取对应的文件名的文件
                file = new File(getFile(fileName), lastFileName);
            }
            // Read from data for every type, so data must be non-null even for stream records;
            // onWritten reports this length.
            int content = command.data.length;
            switch (command.type) {
                case 1:
                    // The size is stored per file name and id before writing, and readLogFile
                    // compares each framed size against it.
                    CRConfigStore.getInstance().setIndexedValue(file.getName(), itemId, content);
                    written = appendPayload(file, buildHeader(itemId, command), command);
                    break;
                default:
                    // Stream records are appended after existing data of the chosen file.
                    written = appendRecord(file, command);
                    break;
            }
            if (!written) {
                UeLogHelper.getInstance().logNativeMessage("出现写入异常,重新写入时新建文件再写");
                //写入错误时，将其当成目前可上传状态，重新创建文件写入
                CRConfigStore.getInstance().setCanSend(lastFileName, true);
                // The record stays pending and is retried on the next call.
                return RESULT_FAILED;
            } else {
                CRDataManager.callback.onWritten(fileName, file.getName(), content);
                return RESULT_WRITTEN;

            }
        }
        return RESULT_FAILED;
    }


    /**
     * Stream records get their header built inside streamToFile, not by buildHeader.
     */
    private boolean appendRecord(File file, CRPendingWrite command) {
        return streamToFile(file, command);
    }

    private static String generateFileName() {
        // Seeded with the current millisecond, so two calls within the same millisecond give the
        // same name; the callers retry for that reason.
        final Random random = new Random();
        final long now = System.currentTimeMillis();
        random.setSeed(now);

        // For example, now = 1000 gives the text "1000" followed by the random int, encoded as
        // single-line Base64.
        return Base64.encodeToString(("" + now + random.nextInt()).getBytes(), Base64.NO_WRAP);
    }

    /**
     * 删除该子文件夹下最老的base个文件
     */
    void deleteOldest(String fileNameTmp, int base) {
        // Entries are taken in list order, with the first treated as the oldest.
        String[] oldFiles = CRConfigStore.getInstance().getFileList(fileNameTmp);
        // If more deletions are asked for than files exist, nothing is deleted and the case is
        // only logged.
        if (base > oldFiles.length) {
            UeLogHelper.getInstance().logNativeMessage("删除文件长度超过可发送文件长度");
        } else {
            for (int i = 0; i < base; i++) {
                File fileTmp = new File(getFile(fileNameTmp), oldFiles[i]);
                // The length is read before delete so the callback can report how many bytes were
                // freed.
                long fileLen = fileTmp.length();
                boolean isDelete = fileTmp.delete();

                CRDataManager.callback.onFileDeleted(fileNameTmp, oldFiles[i], fileLen, isDelete);
            }
        }
    }

    private boolean ensureDirectory(File file) {
        // A plain file at the path is deleted first. The result is true if the path then exists or
        // mkdir succeeds, and mkdir needs the parent to exist already.
        return (!file.isFile() || file.delete()) && (file.exists() || file.mkdir());
    }


    /**
     * Merges records from the first num files, in order, keyed by id. An id seen again keeps its
     * first position but takes the later bytes. num ≤ 0 gives an empty map.
     */
    Map<Integer, byte[]> readAllLogs(String fileNameTmp, int num) {
        Map<Integer, byte[]> result = new LinkedHashMap<>();
        String[] fileNames = CRConfigStore.getInstance().getFileList(fileNameTmp);
        if (fileNames.length == 0) {
            return result;
        } else {
            if (fileNames.length < num) {
                UeLogHelper.getInstance().logNativeMessage("read num > files num");
                num = fileNames.length;
            }
            for (int i = 0; i < num; i++) {
                result.putAll(readLogFile(fileNameTmp, fileNames[i]));
            }
            return result;
        }

    }

    /**
     * Returns null when the name has no files or the first file can't be opened; the caller must
     * close the stream.
     */
    InputStream openFirstStream(String fileName) {
        String[] fileNames = CRConfigStore.getInstance().getFileList(fileName);
        if (fileNames.length == 0) {
            return null;
        } else
            return openStream(new File(getFile(fileName), fileNames[0]));
    }
    /**
     * 文件总体结构为 id1,size1,content1,id2,size2,content2…………其中id,size,由采用4字节int类型表示，content是可变长度的byte数组
     */
    private Map<Integer, byte[]> readLogFile(String fileNameTmp, String fileName) {
        BufferedSource bufferedSource = null;
        Map<Integer, byte[]> result = new LinkedHashMap<>();
        File fileTmp =new File(getFile(fileNameTmp), fileName);
        //文件不存在
        if (!fileTmp.exists()) {
            CRDataManager.callback.onReadError(fileNameTmp, fileName, 0L, "文件出现异常" + fileName);
            return result;
        } else {
            long fileLen = fileTmp.length();
            // A zero-length file is reported as an error and yields an empty map.
            if (fileLen > 0) {
                try {
                    bufferedSource = Okio.buffer(Okio.source(fileTmp));
                    while (true) {
                        byte[] logIdBytes = new byte[HEADER_ID_BYTES];
                        byte[] logSizeBytes = new byte[HEADER_SIZE_BYTES];
                        // readFull returns -1 only when nothing is left, which ends the loop
                        // normally.
                        int num = readFull(bufferedSource, logIdBytes);
                        if (num > 0) {
                            int content = bytesToInt(logIdBytes);
                            // Zero means no size was stored for this id in this file, so reading
                            // stops; records read so far are still returned.
                            int size = CRConfigStore.getInstance().getIndexedValue(fileName, content);
                            if (size == 0) {
                               CRDataManager.callback.onReadError(fileNameTmp, fileName, 0L, "读取数据: 异常,id:" + content + ",log的size在sp中的值为0:文件名:" + fileName);
                                break;
                            }
                            if (readFull(bufferedSource, logSizeBytes) <= 0) {
                                CRDataManager.callback.onReadError(fileNameTmp, fileName, fileLen, "读取数据: 异常,id:" + content + ",获取log大小时发生错误文件已经读完:fileName:" + fileName);
                                break;

                            }
                            int len = bytesToInt(logSizeBytes);
                            //当log大于10M废文件
                            if (len > MAX_LOG_SIZE) {
                                 CRDataManager.callback.onReadError(fileNameTmp, fileName, fileLen, "一条长度大于10485760的log,文件名:" + fileName + ",logid:" + content);
                                break;
                            }
                            // A mismatch stops reading and keeps earlier records; a framed size of
                            // zero is also rejected, in the branch below.
                            if (size != len) {
                                CRDataManager.callback.onReadError(fileNameTmp, fileName, fileLen, "文件中存储的size和sp中存储的size不一致spSize:" + size + ",size:" + len);
                                break;
                            } else if (len > 0) {
                                // Okio throws EOFException if the file ends before size bytes,
                                // which the IOException handler reports.
                                byte[] logContentBytes = bufferedSource.readByteArray(size);
                                result.put(content, logContentBytes);
                            } else {
                                CRDataManager.callback.onReadError(fileNameTmp, fileName, fileLen, "读取数据: 异常,id:" + content + ",size:" + len + ",fileName" + fileName);
                                break;
                            }
                        } else {
                            Logger.log(TAG, "读取数据结束" + num);
                            break;
                        }


                    }
                } catch (FileNotFoundException e) {
                    CRDataManager.callback.onReadError(fileNameTmp, fileName, fileLen, e.getMessage());
                } catch (IOException e) {
                    CRDataManager.callback.onReadError(fileNameTmp, fileName, fileLen, e.getMessage());
                } finally {
                    closeQuietly(bufferedSource);
                }
            } else {
                CRDataManager.callback.onReadError(fileNameTmp, fileName, 0L, "一个空的文件" + fileName + ",len:" + fileLen);
            }

            return result;
        }
    }

    /**
     * Loops because read may return fewer bytes than asked. Returns the bytes filled, or -1 if
     * none; for example, 2 bytes before EOF into a 4-byte array returns 2.
     */
    private static int readFull(BufferedSource source, byte[] sink) throws IOException {
        int total = 0;
        while (total < sink.length) {
            int n = source.read(sink, total, sink.length - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return total == 0 ? -1 : total;
    }

    /**
     * Returns null when the file can't be opened; the failure is only logged.
     */
    private InputStream openStream(File file) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (IOException e) {
            UeLogHelper.getInstance().logNativeMessage("get file stream error.");
        }
        return inputStream;
    }

    private boolean appendPayload(File file, byte[] header, CRPendingWrite command) {
        return appendBytes(file, header, command.data);
    }

    /**
     * appendingSink opens the file in append mode. Header and content go through one buffer and
     * are flushed before close. Returns false on any IOException.
     */
    private boolean appendBytes(File file, byte[] header, byte[] content) {
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.appendingSink(file));
            sink.write(header);
            sink.write(content);
            sink.flush();
        } catch (IOException e) {
            e.printStackTrace();
            UeLogHelper.getInstance().logNativeMessage(e.getMessage());
            return false;
        } finally {
            closeQuietly(sink);
        }

        return true;
    }


    /**
     * 将输入流的内容写入文件，并在头部写入logid和size
     */
    private boolean streamToFile(File file, CRPendingWrite command) {
        // The record id is computed the same way as in writeLog, from the stored last id plus one.
        boolean result = true;
        //读文件流对象
        InputStream inputStream = command.stream;
        RandomAccessFile raf = null;
        //读取文件缓存
        byte[] bytes = new byte[BUFFER_SIZE];
        //已写入的内容长度
        int writeIndex = 0;
        int itemId = CRConfigStore.getInstance().getItemId(command.name) + 1;
        try {
            raf = new RandomAccessFile(file, "rw");
            // The record starts at the current end of the file.
            long base = raf.length();
            while (true) {
                int readCount = inputStream.read(bytes);
                if (readCount != -1) {
                    //需要跳过头部id,size各4字节的长度
                    raf.seek(base + writeIndex + HEADER_ID_BYTES + HEADER_SIZE_BYTES);
                    raf.write(bytes, 0, readCount);
                    writeIndex += readCount;
                } else {
                    break;
                }
            }
            //移动指针到头部后写入logid,size
            raf.seek(base);
            // With the stream finished, the id goes at base and the byte count at base + 4.
            byte[] logIdBytes = intToBytes(itemId);
            raf.write(logIdBytes);
            byte[] logSizeBytes = intToBytes(writeIndex);
            raf.seek(base + 4);
            raf.write(logSizeBytes);
        } catch (IOException e) {
            result = false;
            UeLogHelper.getInstance().logNativeMessage(e.getMessage());
        } finally {
            // The command's stream is closed here, so it can be consumed only once.
            closeQuietly(inputStream, raf);
        }
        return result;
    }

    /**
     * Null entries are skipped so callers can pass resources that never opened; close errors are
     * ignored.
     */
    private static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Two thresholds apply. The limit flag is set when either the name's directory or the base
     * directory comes within 1 MB of its limit, and cleared once both are back below. The method
     * returns true only at the hard limit.
     */
    private boolean isOverLimit(String name) {
        boolean result = true;
        long dirSize = CRConfigStore.getInstance().getCurSize(name);
        // Example with a 50 MB (52,428,800-byte) limit and 49.5 MB used: 49.5 + 1 is not below 50,
        // so the flag is set and logged, but 49.5 < 50, so the result is false and writing
        // continues.
        long dirLimit = CRConfigStore.getInstance().getLimitOrDefault(name, DEFAULT_DIR_LIMIT);
        long baseSize = CRConfigStore.getInstance().getCurSize(cacheDir.getName());
        long baseLimit = CRConfigStore.getInstance().getLimit(cacheDir.getName());
        // Because the flag is checked here, the warning is logged once per crossing and not on
        // every write.
        if ((dirSize + ONE_MB < dirLimit && baseSize + ONE_MB < baseLimit) || CRConfigStore.getInstance().isLimitReached(name)) {
            if (dirSize + ONE_MB < dirLimit && baseSize + ONE_MB < baseLimit && CRConfigStore.getInstance().isLimitReached(name)) {
                UeLogHelper.getInstance().logNativeMessage("从还差1M到达设置的存储上限已恢复dirSize:" + dirSize + ",dirLimit:" + dirLimit + ",baseDirSize" + baseSize + ",baseDirLimit:" + baseLimit);
                CRConfigStore.getInstance().setLimitFlag(name, false);
            }
        } else {
            UeLogHelper.getInstance().logNativeMessage("还差1M到达设置的存储上限dirSize:" + dirSize + ",dirLimit:" + dirLimit + ",baseDirSize" + baseSize + ",baseDirLimit:" + baseLimit);
            CRConfigStore.getInstance().setLimitFlag(name, true);
        }

        if (dirSize < dirLimit && baseSize < baseLimit) {
            result = false;
        }

        return result;
    }

    /**
     * Produces 8 bytes with the id at 0–3 and the size at 4–7; since intToBytes always returns 4
     * bytes, both offsets work out to 0 and 4. For example, id 5 and size 300 give 00 00 00 05 00
     * 00 01 2C.
     */
    private byte[] buildHeader(int itemId, CRPendingWrite command) {
        byte[] nullBytes = new byte[8];
        byte[] logIdBytes = intToBytes(itemId);
        byte[] bytesContentLen = intToBytes(command.data.length);
        System.arraycopy(logIdBytes, 0, nullBytes, HEADER_ID_BYTES - logIdBytes.length, logIdBytes.length);
        System.arraycopy(bytesContentLen, 0, nullBytes, HEADER_SIZE_BYTES + HEADER_ID_BYTES - bytesContentLen.length, bytesContentLen.length);
        return nullBytes;
    }

    /**
     * int转为4字节大端数组
     */
    private static byte[] intToBytes(int value) {
        // Takes the most significant byte first; for example, 300 gives 00 00 01 2C.
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) ((value >> (32 - (i + 1) * 8)) & 0xff);
        }
        return bytes;
    }

    /**
     * 4字节大端数组转为int
     */
    private static int bytesToInt(byte[] bytes) {
        // Each byte is masked so that 0xFF adds 255 and does not sign-extend to -1.
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }
}
