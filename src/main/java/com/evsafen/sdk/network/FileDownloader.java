/*
 * Downloads a URL over OkHttp into a temporary file, moves it to the caller's target, optionally
 * checks its MD5, and reports the outcome through a DownloadListener. Each URL is keyed by the MD5
 * hex of its string. That key names the temporary file, marks the URL as in flight so it runs only
 * once at a time, and indexes a 30-entry LRU count of successful responses, which is serialized to
 * a history file after each success. startDownload validates its input and registers the key on
 * the caller's thread; the OkHttp callback then writes the body, reports progress and removes the
 * key when it ends. Before the body is written, the oldest temporary files are deleted to keep
 * their folder under 100 MiB.
 */
package com.evsafen.sdk.network;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.LruCache;

import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.uelog.MonitorUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileDirUtils;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.Md5Util;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 使用OK实现的文件下载工具，所有文件下载请求使用此接口，避免同一个地址同时下载两次，导致文件错误
 */
public class FileDownloader {

    private static final String TAG = "DownloadTool";

    /**
     * Codes passed as the first argument of DownloadListener.onError. ERROR_MOVE_FILE is reported
     * when the moved file fails the MD5 check; ERROR_MOVE_FILE_FINAL is reported when the move
     * itself fails.
     */
    public static final int ERROR_CREATE_FOLDER = 2;
    public static final int ERROR_REQUEST_FAIL = 3;
    public static final int ERROR_RESPONSE_CODE = 4;
    public static final int ERROR_WRITE_FILE = 5;
    public static final int ERROR_UNKNOWN_LENGTH = 6;
    public static final int ERROR_MOVE_FILE = 7;
    public static final int ERROR_MOVE_FILE_FINAL = 8;
    public static final int ERROR_ILLEGAL_PARAMS = 9;
    public static final int ERROR_ALREADY_DOWNLOADING = 10;

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile FileDownloader INSTANCE;
    /**
     * Holds in-progress downloads, one file per URL key. It is chosen in the constructor,
     * recreated by startDownload if it has gone, and scanned by trimCache.
     */
    private File partialDir;
    /**
     * Serialized Map of URL key to success count. It is read once in the constructor and rewritten
     * whole by saveHistory.
     */
    private File historyFile;

    /**
     * MD5 keys of URLs that have a request in flight. startDownload and its callback synchronize
     * on this set each time they change it. A key is added before the request is sent and must be
     * removed on every exit, or later calls for that URL are rejected as already downloading.
     */
    private Set<String> downloadingUrls;
    /**
     * Counts successful responses per URL key and holds at most 30 keys. Adding a 31st key evicts
     * the least recently used one.
     */
    private LruCache<String, Integer> downloadCounts;
    /**
     * Source of the request ids that prefix log lines. It starts at 0, so the first id is 1.
     */
    private AtomicInteger requestCounter;

    /**
     * Creates the singleton lazily on first call. The constructor touches storage and may throw
     * IllegalStateException; in that case INSTANCE stays null and the next call tries again.
     */
    public static FileDownloader getInstance() {
        if (INSTANCE == null) {
            synchronized (FileDownloader.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FileDownloader();
                }
            }
        }
        return INSTANCE;
    }

    private FileDownloader() {
        Application application = ApplicationUtil.getApplication();
        // Prefers app-specific external storage and falls back to internal storage when that call
        // returns null.
        File root = application.getExternalFilesDir(null);
        if (root == null) {
            root = application.getFilesDir();
        }
        partialDir = new File(root, "partial");
        // A plain file that occupies the folder's name is deleted so the folder can be created. If
        // it cannot be deleted, or the folder cannot be created below, the constructor throws and
        // no instance is built.
        if (partialDir.exists() && !partialDir.isDirectory() && !partialDir.delete()) {
            throw new IllegalStateException("Temporary download location already exist and cannot delete: "
                    + partialDir.getAbsolutePath());
        }

        if (!partialDir.exists() && !partialDir.mkdirs()) {
            throw new IllegalStateException("Cannot create download temporary folder" + partialDir.getAbsolutePath());
        }
        Logger.info(TAG, "Partial temp download dictionary: " + partialDir.getAbsolutePath());


        // The history always lives in internal storage, even when partialDir is on external
        // storage.
        historyFile = new File(application.getFilesDir(), "download-history");

        downloadingUrls = new HashSet<>(10);
        downloadCounts = new LruCache<>(30);
        requestCounter = new AtomicInteger(0);
        ObjectInputStream objectInputStream = null;
        Map<String, Integer> read = null;

        // A missing, unreadable or incompatible history file is ignored. The exceptions are
        // swallowed, read stays null and counting starts empty.
        try {
            objectInputStream = new ObjectInputStream(new FileInputStream(historyFile));
            Object readObject = objectInputStream.readObject();
            // The cast is unchecked, so only the Map type is verified here, not its key and value
            // types.
            if (readObject != null && readObject instanceof Map) {
                read = (Map<String, Integer>) readObject;
            }
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                }
            }
        }

        if (read != null) {
            Logger.info(TAG, String.format("Read LRU %s history from local storage: %s", read.size(), read));

            // Walks the stored keys from last to first and puts each one into the cache. The keys
            // put last become the most recently used; if more than 30 were stored, the ones put
            // first are evicted.
            List<String> list = new ArrayList<>(read.keySet());
            for (int i = list.size() - 1; i >= 0; i--) {
                String key = list.get(i);
                downloadCounts.put(key, read.get(key));
            }
        } else {
            Logger.info(TAG, "Cannot find history from local storage");
        }
    }


    /**
     * 下载文件，不使用断点续传
     *
     * @param downloadUrl url
     * @param targetFile  文件路径
     * @param listener    监听
     */
    public void download(String downloadUrl, File targetFile, @NonNull DownloadListener listener) {
        // Shorthand for a download that does not resume and has no MD5 check.
        download(downloadUrl, targetFile, listener, false);
    }

    /**
     * 下载文件
     *
     * @param downloadUrl url
     * @param targetFile  文件路径
     * @param listener    监听
     * @param breakPoint  是否支持断点
     */
    public void download(
            String downloadUrl, File targetFile, @NonNull DownloadListener listener, boolean breakPoint) {
        download(downloadUrl, targetFile, listener, breakPoint, null);
    }

    /**
     * 下载文件，校验md5
     *
     * @param downloadUrl url
     * @param targetFile  文件路径
     * @param listener    监听
     * @param breakPoint  是否支持断点
     * @param md5         文件MD5
     */
    public void download(
            String downloadUrl, File targetFile, @NonNull DownloadListener listener, boolean breakPoint,
            @Nullable String md5) {
        // Same as startDownload, except that the returned Call is dropped.
        startDownload(downloadUrl, targetFile, listener, breakPoint, md5);
    }


    /**
     * 开始下载文件
     *
     * @param url        url
     * @param targetFile 文件路径
     * @param listener   监听
     * @param breakPoint 是否支持断点
     * @param md5        文件MD5
     * @return okhttp3.Call 对象，未发起请求时为 null
     */
    public Call startDownload(
            final String url, final File targetFile, @NonNull final DownloadListener listener, final boolean breakPoint,
            @Nullable final String md5) {
        // Every call gets an id, even one rejected below, so all log lines of one request share
        // it.
        final int requestId = requestCounter.incrementAndGet();
        Logger.info(TAG,
                String.format(
                        "[ %s ] url=%s targetFile=%s openPartial=%s md5=%s",
                        requestId, url, targetFile, breakPoint, md5));

        // A null listener throws rather than being reported, because there is nothing to report
        // to.
        if (listener == null) {
            throw new IllegalStateException("DownloadListener cannot be null! downloadUrl = " + url);
        }

        // This check runs before any state changes, so nothing needs undoing. onError runs
        // synchronously on the caller's thread here, as it does in the other early rejections
        // below.
        if (TextUtils.isEmpty(url) || targetFile == null) {
            Logger.error(TAG, String.format("[ %s ] ERROR_ILLEGAL_PARAMS", requestId));
            listener.onError(ERROR_ILLEGAL_PARAMS, "Url can not be null or empty!!", null);
            return null;
        }

        // The same URL string always gives the same key. Two calls for one URL therefore share the
        // temporary file and the in-flight check, even when their target files differ.
        final String key = Md5Util.md5Hex(url);

        // Read once here and captured by the callback, which stores count + 1 on success. For
        // example, a URL that has succeeded 4 times has count 4: it is reported as a repeat below,
        // yet it still downloads.
        final Integer count = downloadCounts.get(key);

        if (count != null && count > 3) {
            MonitorUtils.exception(TAG, "RepeatDownload", url + ": " + count);
            Logger.warn(TAG, String.format("[ %s ] ERROR_REPEAT_DOWNLOAD: %s", requestId, count));
        }

        // The check and the add happen under one lock, so two concurrent calls for the same URL
        // cannot both pass. The second caller gets ERROR_ALREADY_DOWNLOADING and a null Call.
        synchronized (downloadingUrls) {
            if (downloadingUrls.contains(key)) {
                Logger.error(TAG, String.format("[ %s ] ERROR_IS_DOWNLOADING", requestId));
                listener.onError(ERROR_ALREADY_DOWNLOADING, "You are downloading " + url, null);
                Logger.debug(TAG, "You have started download the url: " + url);
                return null;
            }
            downloadingUrls.add(key);
        }

        // targetFile needs a parent path; with none, getParentFile() returns null and this line
        // throws. From here on, every early exit removes the key again.
        if (!targetFile.getParentFile().exists() && !targetFile.getParentFile().mkdirs()) {
            Logger.error(TAG, String.format("[ %s ] ERROR_CREATE_FILE_FOLDER: %s", requestId, targetFile.getParentFile()));
            synchronized (downloadingUrls) {
                downloadingUrls.remove(key);
            }
            listener.onError(ERROR_CREATE_FOLDER, "Cannot create folder for file "
                    + targetFile.getParentFile().getAbsolutePath(), null);
            return null;
        }

        if (!partialDir.exists() && !partialDir.mkdirs()) {
            throw new IllegalStateException("Cannot create download temporary folder" + partialDir.getAbsolutePath());
        }

        final File partialFile = new File(partialDir, key);

        // 临时文件存在且允许断点时，使用 header 中的 Range 续传
        long totalBytes = 0;
        Request.Builder request = new Request.Builder();
        // Without breakPoint, an existing temporary file is not resumed; it is truncated when the
        // body is written. For example, a 500-byte temporary file with breakPoint sends Range:
        // bytes=500-.
        if (partialFile.isFile() && breakPoint) {
            totalBytes = partialFile.length();
            request = request.addHeader("Range", "bytes=" + totalBytes + "-");
            Logger.error(TAG, String.format("[ %s ] Hit partial file. Length=%s", requestId, totalBytes));
        }

        final Request okHttpRequest = request.url(url).build();
        Logger.info(TAG, String.format("[ %s ] Start download %s to %s", requestId, url, partialFile));

        // enqueue returns at once. The callbacks below run later on an OkHttp worker thread, so
        // every listener call after the early rejections happens off the caller's thread.
        final Call downloadCall = OkHttpClientProvider.getClient().newCall(okHttpRequest);
        // Copied into a final local so that the anonymous callback can capture it.
        final long finalTotalBytes = totalBytes;


        downloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure before any response arrived. Nothing was written for this attempt, so
                // only the key is released.
                listener.onError(ERROR_REQUEST_FAIL, ThrowableStringifier.stringify(e), e);
                synchronized (downloadingUrls) {
                    downloadingUrls.remove(key);
                }
                Logger.error(TAG, String.format("[ %s ] ERROR_DOWNLOAD_FAIL: %s", requestId, ThrowableStringifier.stringify(e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.info(TAG, String.format("[ %s ] Request success code=%s, contentLength=%s",
                        requestId, response.code(), response.body() == null ? -1 : response.body().contentLength()));

                // The key is released before either branch runs, which also lets the 416 retry
                // below pass the in-flight check.
                if (!response.isSuccessful()) {
                    synchronized (downloadingUrls) {
                        downloadingUrls.remove(key);
                    }
                    StringBuilder errorMsg = new StringBuilder();
                    errorMsg.append("code:").append(response).append(", message:").append(response.message());

                    // HTTP 416 means the Range sent could not be satisfied. The temporary file is
                    // deleted, so the retry sends no Range and starts from byte 0. The listener
                    // gets no call for this attempt.
                    if (response.code() == 416) {
                        FileDirUtils.deleteFile(partialFile);
                        FileDirUtils.closeQuietly(response);

                        // retry after delete if response 416
                        MonitorUtils.warning(TAG, "ErrorResponse416", response.message());
                        MainThreadHandler.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Goes through download, so the new attempt gets a fresh request
                                // id, checks the in-flight set again and reuses the same listener
                                // and arguments.
                                download(url, targetFile, listener, breakPoint, md5);
                            }
                        });
                    } else {
                        listener.onError(ERROR_RESPONSE_CODE, errorMsg.toString(), null);
                        FileDirUtils.closeQuietly(response);
                        Logger.error(TAG, String.format("[ %s ] ERROR_RESPONSE_CODE: %s", requestId, errorMsg.toString()));
                    }
                } else {
                    // The count goes up for any successful status before the body is read, so a
                    // download that later fails while writing is still counted.
                    synchronized (downloadCounts) {
                        downloadCounts.put(key, count == null ? 1 : count + 1);
                    }

                    // Rewrites the whole history file on this callback thread before streaming
                    // starts.
                    saveHistory();
                    try {
                        InputStream stream = response.body().byteStream();
                        // Only a 206 response continues the partial file; any other success
                        // status carries the whole body from byte 0.
                        final long resumedBytes = response.code() == 206 ? finalTotalBytes : 0;
                        // If contentLength() is -1 (unknown), this sum equals resumedBytes - 1,
                        // not -1, so the unknown-length branch only triggers when nothing was
                        // resumed; e.g. resume at 500 with unknown length gives 499.
                        long partialTotal = resumedBytes + response.body().contentLength();
                        if (partialTotal != -1) {
                            // Makes room for the bytes still to come, partialTotal - resumedBytes,
                            // which equals the body's content length.
                            trimCache(partialTotal - resumedBytes);
                            // Appends only when resuming from a 206 response; otherwise the file
                            // is truncated and written from byte 0.
                            FileOutputStream outputStream = new FileOutputStream(partialFile, resumedBytes > 0);
                            long downloadTotal = resumedBytes;
                            // percent counts steps of 4%, and a progress call fires when the
                            // overall percentage reaches percent * 4. With no resume, reports come
                            // near 0%, 4%, 8% and so on. For example, resuming at 500 of 1000
                            // bytes starts percent at 50 / 4 = 12, so the first chunk, already at
                            // 50% or more, reports at once.
                            int percent = (int) ((resumedBytes * 1.f / partialTotal) * 100) / 4;

                            byte[] buf = new byte[2048];
                            int c;
                            // Reads in chunks of up to 2048 bytes; for example, a 10000-byte body
                            // needs at least five reads before read returns -1.
                            while ((c = stream.read(buf)) != -1) {
                                outputStream.write(buf, 0, c);
                                downloadTotal += c;
                                int thisP = (int) ((downloadTotal * 1.f / partialTotal) * 100);
                                // At most one report is made per chunk, and percent advances by
                                // only one step each time. After a jump across several steps, the
                                // following chunks also report until percent catches up.
                                if (thisP >= percent * 4) {
                                    Logger.info(TAG, String.format("[ %s ] is downloading %s/100", requestId, thisP));
                                    percent += 1;
                                    listener.onProgress(downloadTotal, partialTotal);
                                }
                            }

                            // The stream is closed before the move so that all bytes are written.
                            // If a read or write throws first, the catch below deletes the
                            // temporary file.
                            outputStream.flush();
                            outputStream.close();

                            // The move result decides the outcome: a failed move reports
                            // ERROR_MOVE_FILE_FINAL. A moved file whose MD5 does not match reports
                            // ERROR_MOVE_FILE and is left at targetFile.
                            final boolean moveSuccess = FileDirUtils.moveFile(partialFile, targetFile);
                            if (moveSuccess) {
                                // The MD5 is checked only when one was given; a null or empty md5
                                // goes straight to onSuccess.
                                if (!TextUtils.isEmpty(md5) && !Md5Util.verifyMd5(md5, targetFile)) {
                                    listener.onError(ERROR_MOVE_FILE, "move file failed: " + targetFile.getAbsolutePath()
                                            , null);
                                    Logger.error(TAG, String.format("[ %s ] ERROR_COPY_FILE: %s", requestId, targetFile));
                                } else {
                                    listener.onSuccess(targetFile);
                                }
                            } else {
                                listener.onError(ERROR_MOVE_FILE_FINAL, "move file failed: " + targetFile.getAbsolutePath()
                                        , null);
                                Logger.error(TAG, String.format("[ %s ] ERROR_COPY_FILE: %s", requestId, targetFile));
                            }
                        } else {
                            // Reached only when contentLength() was -1 and nothing was resumed.
                            // Nothing was written, and the response is closed in finally.
                            listener.onError(ERROR_UNKNOWN_LENGTH, "Response unknown ContentLength: " + url, null);
                            Logger.error(TAG, String.format("[ %s ] ERROR_CHUNK_BODY", requestId));
                        }
                    } catch (IOException e) {
                        // A read or write failure deletes the temporary file, so the next attempt
                        // starts from byte 0 even with breakPoint.
                        if (partialFile.exists()) {
                            boolean deleteSuccess = partialFile.delete();
                            Logger.error(TAG,
                                    String.format("[ %s ] ERROR_DELETE_PARTIAL_FILE: %s", requestId, deleteSuccess));

                        }

                        listener.onError(ERROR_WRITE_FILE, "download fail: " + url, e);
                        Logger.error(TAG, String.format("[ %s ] ERROR_DOWNLOAD_FILE: %s", requestId, ThrowableStringifier.stringify(e)));
                    } finally {
                        // Runs on every path of a successful response and releases both the key
                        // and the response body.
                        synchronized (downloadingUrls) {
                            downloadingUrls.remove(key);
                        }
                        FileDirUtils.closeQuietly(response);
                    }
                }
            }
        });

        return downloadCall;
    }

    /**
     * Synchronized on the instance, so two callbacks finishing together do not write the file at
     * the same moment. Each call overwrites the file with a full snapshot. Write errors are
     * dropped, so a failed save does not affect the download.
     */
    private synchronized void saveHistory() {
        Map<String, Integer> snapshot = downloadCounts.snapshot();
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(historyFile));

            // snapshot() returns a new map, so later changes to the cache do not alter what is
            // being written.
            objectOutputStream.writeUnshared(snapshot);
            objectOutputStream.flush();
        } catch (IOException e) {
            // ignore
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Deletes the oldest temporary files until the folder's size plus requiredSize falls below
     * 104857600 bytes (100 MiB). For example, with 90 MiB on disk and 20 MiB required, total is
     * 110 MiB, and files are removed oldest first until total drops under the cap.
     */
    private void trimCache(long requiredSize) {
        long total = 0;
        try {
            // If the folder size cannot be read, total stays 0, so the loop below deletes nothing.
            total = FileDirUtils.getDirectorySize(partialDir) + requiredSize;
        } catch (Exception e) {
            Logger.error(TAG, "get partial total length failed: " + ThrowableStringifier.stringify(e));
        }

        File[] files = partialDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        List<File> fileList = new ArrayList<>(Arrays.asList(files));
        // 按修改时间从旧到新排序，优先清理旧文件
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File file, File file2) {
                return Long.compare(file.lastModified(), file2.lastModified());
            }
        });

        Iterator<File> iterator = fileList.iterator();
        // Files whose name is in downloadingUrls are skipped, which protects the temporary file of
        // the download that called this, since its key was added in startDownload. total goes down
        // only for files that deleteByRename reports as removed.
        while (total >= 104857600L && iterator.hasNext()) {
            File file = iterator.next();
            Logger.debug(TAG, "Clean download cache: " + file.getAbsolutePath());
            iterator.remove();
            if (downloadingUrls.contains(file.getName())) {
                continue;
            }
            long fileLength = file.length();
            if (FileDirUtils.deleteByRename(file)) {
                total -= fileLength;
            }
        }
    }

    /**
     * Callbacks for one download request. Each request ends with onSuccess or onError, except
     * after an HTTP 416 response, which starts a fresh attempt instead. onProgress is optional and
     * may be called many times before that end.
     */
    public static abstract class DownloadListener {

        /**
         * 下载成功回调
         */
        public abstract void onSuccess(File target);

        /**
         * 下载失败回调
         */
        public abstract void onError(int code, String errMsg, @Nullable Exception e);

        /**
         * 下载进度回调
         */
        public void onProgress(long progress, long total) {
        }

    }
}
