/*
 * Records scan frames and turns them into a compressed clip for upload. onRecognizeResult appends
 * each frame's file path and decode results to two parallel lists, trimming old frames while
 * nothing is recognized. checkMiddleSuccess snapshots a window around the latest recognition into
 * middleData. handleFinish then picks the frames to keep, gzips them into one .gz file, uploads or
 * logs it, and resets. All three hand their work to one single-thread executor, so their tasks run
 * one at a time in submission order. Storage paths and the free-space verdict are fixed once in
 * the static initializer.
 */
package com.obdetro.react.utils.video;

import android.os.Environment;
import android.text.TextUtils;

import com.obdetro.react.utils.HttpUtil;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.StorageUtils;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.soupdate.SoUpdateManager;
import com.syletix.DecodeCodeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPOutputStream;

/**
 * 视频上传策略，用于uploadVideo
 */
public class VideoUploader extends BaseVideoCapture {

    private final static String LOG_TAG = "VideoCapture_uploadVideo";
    // 是否可以传输视频，小于一定空闲也不适合传输
    private static boolean uploadAllowed = true;


    /**
     * Provisional values; the static initializer reassigns both paths after checking the storage
     * state.
     */
    private static String pictureDir = ApplicationUtil.getApplication().getExternalCacheDir() + "/temp_pic/";
    private static String videoDir = ApplicationUtil.getApplication().getExternalCacheDir() + "/temp_mp4/";
    private static final String uploadUrl = GlobalEnv.isProduct() ? "https://ms.shop.example/upload/scanVideo" : "http://ms.shop-test.example/upload/scanVideo";
    static {
        // Decides once, at class load, whether there is room to record at all; shouldRecord()
        // then reports false for the life of the process if not.
        String memorySizeStr = StorageUtils.getDataAvailableFormatted();
        // An empty formatted size skips the space check and leaves recording allowed.
        if (!TextUtils.isEmpty(memorySizeStr)) {
            // A size given in KB disables recording outright; sizes containing a comma, or given
            // in other units, are not checked at all.
            if (memorySizeStr.contains("KB")) {
                uploadAllowed = false;
            } else if (memorySizeStr.contains("MB") && !memorySizeStr.contains(",")) {
                String availableMemoryStr = memorySizeStr.replace("MB", "");
                // Threshold in MB, computed from the VideoCaptureConfig values current at class
                // load. With 1000, 3000, 3000 and 5 it is 0.03 × 7000 × 1.4 + 5 = 299, doubled
                // below to 598, so 512MB disables recording and 1024MB does not.
                double minMemory = 0.03 * (VideoCaptureConfig.diffTypeSuccessMaxInterval + VideoCaptureConfig.locationImageExcludeSuccessMs + VideoCaptureConfig.locationImageIncludeSuccessMs) * 1.4 + VideoCaptureConfig.invalidImageFrame;
                //为防止意外，多给了很多空间
                minMemory *=  2;

                if (!TextUtils.isEmpty(availableMemoryStr) && Integer.valueOf(availableMemoryStr) <= minMemory) {
                    uploadAllowed = false;
                    UELogHelper.getInstanceFor(ApplicationUtil.getContext()).saveRnxMessage(LOG_TAG + "当前可用" + memorySizeStr + ",最少需要" + minMemory + "MB，空间不足," + VideoCaptureConfig.toConfigString());
                }
            }
        }

        // Falls back to the app's internal files directory when external storage is both unmounted
        // and removable, or when there is no external cache directory.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                Environment.isExternalStorageRemovable()) {
            pictureDir = ApplicationUtil.getApplication().getFilesDir() + "/temp_pic/";
            videoDir = ApplicationUtil.getApplication().getFilesDir() + "/temp_mp4/";
            Logger.reportMessage(LOG_TAG + " dir: " + pictureDir);

        } else {
            if (ApplicationUtil.getApplication().getExternalCacheDir() == null) {
                pictureDir = ApplicationUtil.getApplication().getFilesDir() + "/temp_pic/";
                videoDir = ApplicationUtil.getApplication().getFilesDir() + "/temp_mp4/";
                Logger.reportMessage(LOG_TAG + " dir: " + pictureDir);
            } else {
                pictureDir = ApplicationUtil.getApplication().getExternalCacheDir() + "/temp_pic/";
                videoDir = ApplicationUtil.getApplication().getExternalCacheDir() + "/temp_mp4/";
                Logger.reportMessage(LOG_TAG + " dir: " + pictureDir);
            }
        }

        // Created eagerly so that onRecognizeResult and compressFiles can assume the directories exist.
        createDir(pictureDir);
        createDir(videoDir);
    }

    /**
     * Creates a single directory level with mkdir and ignores its result; an empty path or an
     * existing directory is left alone.
     */
    private static void createDir(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return;
        }

        File file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * One worker thread, so recognition, middle-success, finish and cleanup tasks never overlap;
     * shouldUpload inspects this executor's queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);
    private static VideoUploader instance = null;

    public static VideoUploader getInstance() {
        if (instance == null) {
            synchronized (VideoUploader.class) {
                if (instance == null) {
                    instance = new VideoUploader();
                }
            }
        }
        return instance;
    }

    private VideoUploader() {
    }

    /**
     * Parallel to pictureCodes: index i here is a frame file and index i there is its decode
     * results; every add and every trim keeps both lists the same length.
     */
    private ArrayList<String> picturePaths = new ArrayList<String>(100);
    private ArrayList<Set<DecodeCodeInfo>> pictureCodes = new ArrayList<Set<DecodeCodeInfo>>(100);
    /**
     * Non-null once checkMiddleSuccess has found a recognition; it blocks trimming in
     * onRecognizeResult and selects the branch taken in handleFinish.
     */
    private MiddleSuccessData middleData;
    @Override
    public void reset() {
        // Fresh lists replace the old ones, and middleData is dropped at once; the file deletion
        // is queued, so it runs only after tasks submitted earlier.
        picturePaths = new ArrayList<String>(100);
        pictureCodes = new ArrayList<Set<DecodeCodeInfo>>(100);
        middleData = null;

        // 清空
        executor.submit(new Runnable() {
            @Override
            public void run() {
                clearCacheFiles();
            }
        });
    }

    /**
     * Removes every frame file but only video files ending in tmp, so finished .gz archives
     * survive this cleanup.
     */
    static synchronized void clearCacheFiles() {
        Logger.debug(LOG_TAG, "删除所有缓存文件:" + System.currentTimeMillis());
        File pictureFolder = new File(pictureDir);
        if (pictureFolder.exists()) {
            File[] files = pictureFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.exists()) {
                        Logger.debug(LOG_TAG, "删除文件：" + file.getAbsolutePath());
                        file.delete();
                    }
                }
            }
        }

        final File videoFolder = new File(videoDir);
        if (videoFolder.exists()) {
            File[] files = videoFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null && file.getAbsolutePath().endsWith("tmp")) {
                        Logger.debug(LOG_TAG, "删除文件：" + file.getAbsolutePath());
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * 清空视频
     */
    public static void clearVideoFiles() {
        Logger.debug(LOG_TAG, "删除视频文件:" + System.currentTimeMillis());

        final File videoFolder = new File(videoDir);
        if (videoFolder.exists()) {
            File[] files = videoFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        Logger.debug(LOG_TAG, "删除文件：" + file.getAbsolutePath());
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Writes files from index from up to, but not including, index to, back to back into one gzip
     * stream with no separators. A missing file aborts with an exception that handleFinish catches
     * and reports.
     */
    private void compressFiles(File zipFile, List<String> fileList, int from, int to) throws IOException {
        byte[] buffer = new byte[1024];
        FileOutputStream fos = new FileOutputStream(zipFile);
        GZIPOutputStream gos = new GZIPOutputStream(fos);
        for (int i = from; i < to; i++) {
            String file = fileList.get(i);

            if (!new File(file).exists()) {
                throw new NullPointerException("文件" + file + "不存在");
            }

            FileInputStream fis = new FileInputStream(file);
            int readLength = 0;
            while ((readLength = fis.read(buffer)) > 0) {
                gos.write(buffer, 0, readLength);
            }
            fis.close();
        }
        gos.finish();
        gos.close();
    }

    /**
     * Frame files are named by their capture time in milliseconds: a path ending in /123456 gives
     * 123456, while a non-numeric last segment such as a.jpg gives 0.
     */
    private long parseTimestamp(String path) {
        long pictureTimestamp = 0;
        try {
            String[] paths = path.split("/");
            pictureTimestamp = Long.parseLong(paths[paths.length - 1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pictureTimestamp;
    }

    @Override
    public void onRecognizeResult(final int total, final int num, final Set<DecodeCodeInfo> codeInfo, final String picturePath) {
        // Rejects frames with no path, no file or no numeric timestamp name before anything is
        // queued.
        if (TextUtils.isEmpty(picturePath) || !new File(picturePath).exists() || parseTimestamp(picturePath) <= 0) {
            Logger.debug(LOG_TAG, "无效的文件路径,picture:" + picturePath + " ; codeInfo:" + codeInfo);
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker thread because a queued cleanup may have deleted the
                // frame in the meantime.
                if (!new File(picturePath).exists()) {
                    return;
                }

                long deletePictureStartTime = -1;
                // Trims only while the frame is not a location result and no middle success is
                // held. With invalidImageFrame 5, 26 buffered frames give deleteIndex 21: indices
                // 21 to 25 are kept, files 0 to 20 are deleted, and the new frame brings the count
                // to 6.
                if (!isLocation(codeInfo) && middleData == null && picturePaths.size() > VideoCaptureConfig.invalidImageFrame + 20) {
                    //若存在非成功识别，且成功识别已经超过一定时间，则删除VideoCaptureConfig.invalidImage之前的文件
                    ArrayList<String> tempPictures = new ArrayList<String>();
                    ArrayList<Set<DecodeCodeInfo>> tempCodeInfos = new ArrayList<Set<DecodeCodeInfo>>();
                    int deleteIndex = picturePaths.size() - VideoCaptureConfig.invalidImageFrame;

                    for (int i = deleteIndex; i < picturePaths.size(); i++) {
                        tempPictures.add(picturePaths.get(i));
                        tempCodeInfos.add(pictureCodes.get(i));
                    }

                    // Deletion time is measured only outside production; -1 suppresses the timing
                    // log.
                    if (!GlobalEnv.isProduct()) {
                        deletePictureStartTime = System.currentTimeMillis();
                    }

                    for (int i = 0; i < deleteIndex; i++) {
                        String pictureToDelete = picturePaths.get(i);
                        new File(pictureToDelete).delete();
                    }

                    if (deletePictureStartTime != -1) {
                        Logger.debug(LOG_TAG, "删除" + deleteIndex + "个无用图片耗时：" + (System.currentTimeMillis() - deletePictureStartTime));
                    }
                    picturePaths = tempPictures;
                    pictureCodes = tempCodeInfos;
                    Logger.debug(LOG_TAG, "deletePictures:" + pictureCodes);
                }

                // Appended after any trim, so the newest frame is always the last entry, which
                // checkMiddleSuccess and handleFinish read as the latest result.
                picturePaths.add(picturePath);
                pictureCodes.add(codeInfo);
                Logger.debug(LOG_TAG, "图片保存成功,picture:" + picturePath + " ; codeInfo:" + codeInfo);
            }
        });
    }


    @Override
    public boolean shouldUpload() {

        boolean available = true;
        if (!VideoCaptureConfig.shouldRecordEnabled) {
            // 关闭开关时，停止
            available =  false;
        } else {
            // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor;
            // for example, three waiting tasks report false until the worker takes one.
            available = (((ThreadPoolExecutor) executor).getQueue().size() <= 2); //队列等待的数量最多只能有两个
            if (!available) {
                Logger.debug(LOG_TAG, "queue此时不可用");
            }
        }

        return available;
    }

    @Override
    public String getVideoPath2() {
        // Drops the trailing slash, so a pictureDir ending in /temp_pic/ yields one ending in
        // /temp_pic; returns null when recording is not allowed.
        return shouldRecord() ? pictureDir.substring(0, pictureDir.length() - 1) : null;
    }

    @Override
    public boolean shouldRecord() {
        // uploadAllowed is fixed at class load, while shouldRecordEnabled follows each config
        // reload.
        return VideoCaptureConfig.shouldRecordEnabled && uploadAllowed;
    }

    @Override
    public void handleFinish(final long message) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(LOG_TAG, "停止视频采集");
                    if (picturePaths == null || picturePaths.isEmpty()) {
                        return;
                    }

                    // Shallow copies taken on the worker thread; the frames they name are
                    // compressed before the finally block resets state.
                    ArrayList<String> lastPictures = (ArrayList<String>) picturePaths.clone();
                    ArrayList<Set<DecodeCodeInfo>> lastCodeInfos = (ArrayList<Set<DecodeCodeInfo>>) pictureCodes.clone();

                    if (lastPictures.isEmpty() || lastCodeInfos.isEmpty()) {
                        return;
                    }

                    int videoType = 0;
                    ArrayList<String> pictures = lastPictures;
                    ArrayList<Set<DecodeCodeInfo>> pictureCodeList = lastCodeInfos;
                    long newVideoTimestamp = System.currentTimeMillis();
                    // Compressed into a .tmp file first and renamed to .gz only when complete, so
                    // clearCacheFiles, which deletes only tmp files, discards an unfinished
                    // archive.
                    String videoTempName = videoDir + newVideoTimestamp + ".tmp";
                    File videoTemp = new File(videoTempName);
                    VideoMessage videoMessage = new VideoMessage();

                    // With a middle success, the clip is the middle window plus any frames
                    // recognized after it; otherwise it is cut around the first location frame in
                    // the buffer.
                    if (middleData != null) {
                        ArrayList<Set<DecodeCodeInfo>> codeInfos = new ArrayList<Set<DecodeCodeInfo>>(middleData.pictureCodesList);
                        ArrayList<String> videoPictures = new ArrayList<String>(middleData.pictures);
                        // Extends only when frames arrived after the middle window's last frame
                        // and isLastRecognize holds for the current list.
                        if (!middleData.pictures.get(middleData.pictures.size() - 1).equals(lastPictures.get(lastPictures.size() - 1))
                                && isLastRecognize(pictureCodeList)) {
                            // 有第一个成功识别之后，有之后的识别，则在后面加上之后的识别
                            LinkedList<Set<DecodeCodeInfo>> pictureCodeInfoNexts = new LinkedList<Set<DecodeCodeInfo>>();
                            LinkedList<String> nextPictures = new LinkedList<String>();

                            // Walks back from the newest frame until it meets the middle window's
                            // last frame, adding each frame at the front so the added frames stay
                            // in capture order.
                            for (int i = lastPictures.size() - 1; i >= 0; i--) {
                                if (lastPictures.get(i).equals(middleData.pictures.get(middleData.pictures.size() - 1))) {
                                    // 找到中间识别的最后一张图片
                                    break;
                                }
                                pictureCodeInfoNexts.addFirst(pictureCodeList.get(i));
                                nextPictures.addFirst(lastPictures.get(i));
                            }

                            codeInfos.addAll(pictureCodeInfoNexts);
                            videoPictures.addAll(nextPictures);

                            // Sums three parts: the base type, the middle source type times ten,
                            // and the final frame's source type times a hundred; for example, base
                            // 1 with source types 2 and 3 gives 1 + 20 + 300 = 321.
                            videoType = middleData.videoType + middleData.videoSuccessFirst + getSuccessSourceType(pictureCodeList.get(pictureCodeList.size() - 1)) * 100;
                        } else {
                            videoType = middleData.videoType + middleData.videoSuccessFirst;
                        }
                        pictureCodeList = codeInfos;
                        pictures = videoPictures;

                        videoMessage.videoType = videoType;
                        videoMessage.codeInfosList = pictureCodeList;
                        compressFiles(videoTemp, pictures, 0, pictures.size());
                    } else {
                        // startIndex becomes the first location frame. endIndex becomes the first
                        // later non-location frame, or the first frame more than
                        // locationImageExcludeSuccessMs after that first success, or else the list
                        // size.
                        long lastTimeStamp = parseTimestamp(lastPictures.get(0));
                        int startIndex = -1;
                        int endIndex = lastPictures.size();
                        for (int i = 0; i < lastPictures.size(); i++) {
                            Set<DecodeCodeInfo> codeInfo = lastCodeInfos.get(i);
                            String picture = lastPictures.get(i);
                            if (isLocation(codeInfo)) {
                                if (startIndex == -1) {
                                    // 第一个成功识别
                                    startIndex = i;
                                    // The time window is measured from this first success and is
                                    // not moved by later ones.
                                    lastTimeStamp = parseTimestamp(picture);
                                    continue;
                                }
                            } else if (startIndex != -1) {
                                // 找到第一个不成功
                                endIndex = i;
                                break;
                            }

                            // 在成功之后，若超过时间，跳出循环
                            if (startIndex != -1 && parseTimestamp(picture) - lastTimeStamp > VideoCaptureConfig.locationImageExcludeSuccessMs) {
                                endIndex = i;
                                break;
                            }
                        }

                        // With no location frame nothing is compressed or uploaded, but the
                        // finally block still resets and clears the cached frames.
                        if (startIndex == -1) {
                            Logger.debug(LOG_TAG, "无效的识别：" + pictureCodeList);
                            return;
                        }
                        // 向前多保留invalidImageFrame帧
                        startIndex -= VideoCaptureConfig.invalidImageFrame;
                        // For example, a first success at index 8 with invalidImageFrame 5 starts
                        // at 3, while one at index 2 clamps to 0.
                        if (startIndex < 0) {
                            startIndex = 0;
                        }

                        compressFiles(videoTemp, lastPictures, startIndex, endIndex);
                        // Type 3 marks a clip cut at finish time without a middle success.
                        videoMessage.videoType = 3;
                        videoMessage.codeInfosList = getInfoCodes(lastCodeInfos, startIndex, endIndex);
                    }
                    String videoName = videoDir + newVideoTimestamp + ".gz";
                    // Keeps the same millisecond timestamp name and changes only the extension.
                    videoTemp.renameTo(new File(videoName));
                    videoMessage.videoPath = videoName;
                    Logger.debug(LOG_TAG, "视频压缩成功:" + videoMessage);
                    // The reset in finally deletes only tmp files, so the .gz archive survives it.
                    uploadVideo(videoMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.reportMessage(LOG_TAG + " handlerFinishEncoder:onResponse" + e.toString());
                } finally {
                    // 清空
                    reset();
                }
            }
        });
    }


    /**
     * Frames and type captured at the moment of a middle success, later extended and uploaded by
     * handleFinish.
     */
    private static class MiddleSuccessData {
        /**
         * Frames of the middle window and their decode results, index-aligned like the live lists.
         */
        List<Set<DecodeCodeInfo>> pictureCodesList;
        List<String> pictures;
        /**
         * 1, 2 or 4, as set by checkMiddleSuccess.
         */
        int videoType;
        /**
         * Source type of the window's last frame, multiplied by 10.
         */
        int videoSuccessFirst;

        @Override
        public String toString() {
            return "MiddleSuccessData{" +
                    "pictures=" + pictures +
                    ", pictureCodesList=" + pictureCodesList +
                    ", videoType=" + videoType +
                    ", videoSuccessFirst=" + videoSuccessFirst +
                    '}';
        }
    }

    @Override
    public void checkMiddleSuccess() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {

                    // Runs only when isLastRecognize holds for the live list, and reads the live
                    // lists directly rather than copies.
                    if (picturePaths == null || picturePaths.isEmpty() || !isLastRecognize(pictureCodes)) {
                        return;
                    }


                    ArrayList<String> paths = picturePaths;
                    ArrayList<Set<DecodeCodeInfo>> pictureCodeList = pictureCodes;

                    int startIndex = -1;
                    int videoType = 0;

                    String lastPicture = paths.get(paths.size() - 1);
                    long lastTimeStamp = parseTimestamp(lastPicture);
                    //往前寻找到第一个成功识别
                    for (int i = paths.size() - 1; i >= 0; i--) {
                        Set<DecodeCodeInfo> codeInfo = pictureCodeList.get(i);
                        String picture = paths.get(i);
                        long picTimeStamp = parseTimestamp(picture);

                        long timeBetweenFirstSuccessAndLastRecognize = lastTimeStamp - picTimeStamp;
                        // Location frames within locationImageExcludeSuccessMs of the newest frame
                        // are passed over. The first older one fixes startIndex just after itself.
                        // One older than include plus exclude ends the walk with type 1.
                        if (isLocation(codeInfo)) {
                            if (timeBetweenFirstSuccessAndLastRecognize > VideoCaptureConfig.locationImageExcludeSuccessMs) {
                                startIndex = startIndex == -1 ? i + 1 : startIndex;
                                if (timeBetweenFirstSuccessAndLastRecognize > VideoCaptureConfig.locationImageIncludeSuccessMs + VideoCaptureConfig.locationImageExcludeSuccessMs) {
                                    //若间隔超过一定时间，则视频被切分
                                    videoType = 1;
                                    break;
                                }
                            }
                        } else {
                            // A non-location frame bounds the window. With include at 3000 and the
                            // last frame at 10000, a non-location frame at 8000 gives type 1, and
                            // one at 6000 gives type 4.
                            startIndex = i + 1;
                            if (timeBetweenFirstSuccessAndLastRecognize < VideoCaptureConfig.locationImageIncludeSuccessMs) {
                                videoType = 1;
                            } else {
                                videoType = 4;
                            }
                            break;
                        }
                    }

                    // A type still at 0 means every frame was a location frame within include plus
                    // exclude of the newest. The whole buffer is then used, and its oldest frame's
                    // age picks type 1 (under include) or 4.
                    if (videoType == 0) {
                        // 已找到第一张图片，按第一张图片的时间间隔决定类型
                        String picture = paths.get(0);
                        long picTimeStamp = parseTimestamp(picture);
                        long timeBetweenFirstSuccessAndLastRecognize = lastTimeStamp - picTimeStamp;

                        if (timeBetweenFirstSuccessAndLastRecognize < VideoCaptureConfig.locationImageIncludeSuccessMs) {
                            videoType = 1;
                            startIndex = 0;
                        } else if (timeBetweenFirstSuccessAndLastRecognize < VideoCaptureConfig.locationImageIncludeSuccessMs + VideoCaptureConfig.locationImageExcludeSuccessMs) {
                            videoType = 4;
                            startIndex = 0;
                        } else {
                            videoType = 4;
                            startIndex = 0;
                        }
                    }

                    // Only the newest frame lies inside the window.
                    if (startIndex == paths.size() - 1) {
                        //只有一张图片识别成功
                        videoType = 2;
                    }

                    // 向前多保留invalidImageFrame帧
                    startIndex -= VideoCaptureConfig.invalidImageFrame;
                    // Clamped into the list's index range; for example, startIndex 3 with
                    // invalidImageFrame 5 becomes -2, then 0.
                    if (startIndex < 0){
                        startIndex = 0;
                    } else if (startIndex >= paths.size()) {
                        startIndex = paths.size() - 1;
                    }

                    ArrayList<Set<DecodeCodeInfo>> videoPictureCodeList = new ArrayList<Set<DecodeCodeInfo>>();
                    ArrayList<String> videoPictures = new ArrayList<String>();
                    // Copies the window so middleData keeps its own lists after later trims or a
                    // reset.
                    for (int i = startIndex; i < paths.size(); i++) {
                        videoPictureCodeList.add(pictureCodeList.get(i));
                        videoPictures.add(paths.get(i));
                    }


                    middleData = new MiddleSuccessData();
                    middleData.pictureCodesList = videoPictureCodeList;
                    middleData.pictures = videoPictures;
                    middleData.videoType = videoType;

                    // Uses the newest frame, the one isLastRecognize just accepted.
                    middleData.videoSuccessFirst = getSuccessSourceType(pictureCodeList.get(pictureCodeList.size() - 1)) * 10;
                    Logger.debug(LOG_TAG, "中间识别成功:" + middleData);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.reportMessage(LOG_TAG + "#recognizeSuccessMiddle:" + e.toString());
                }
            }
        });
    }

    /**
     * 上传视频，配置为不上传时只记录视频信息
     * @param videoMessage
     */
    private void uploadVideo(VideoMessage videoMessage) {
        // With uploading switched off, the clip is only described in logs, and its .gz file stays
        // on disk until clearVideoFiles removes it.
        if (!VideoCaptureConfig.shouldUploadEnabled) {
            videoMessage.loadedSoInfo = SoUpdateManager.getCurrentInfo();
            Logger.debug(LOG_TAG, "视频配置为不上传:" + videoMessage.toJson());
            Logger.reportMessage(LOG_TAG + videoMessage.toJson());
        } else {
            Logger.debug(LOG_TAG, "视频开始上传");
            File videoFile = new File(videoMessage.videoPath);
            // If the archive is missing, nothing is uploaded or reported.
            if (videoFile.exists()) {
                HttpUtil.uploadFile(uploadUrl, new File(videoMessage.videoPath), new HttpUtil.StringCallback() {
                    @Override
                    public void onSuccess(String url) {
                        // Success stores the returned URL, drops the local path from the report
                        // and counts the upload toward the daily limit that VideoCaptureUtil
                        // enforces.
                        videoMessage.videoUrl = url;
                        videoMessage.videoPath = null;
                        videoMessage.loadedSoInfo = SoUpdateManager.getCurrentInfo();
                        String videoJson = videoMessage.toJson();
                        Logger.debug(LOG_TAG, "视频上传成功：" + videoJson);
                        VideoCaptureUtil.incrementUploadCount();
                        Logger.reportMessage(LOG_TAG + videoJson);
                        if (videoFile.exists()) {
                            videoFile.delete();
                        }
                    }

                    @Override
                    public void onError() {
                        Logger.debug(LOG_TAG, "视频上传失败");
                        // Failed uploads also delete the file, so a clip is not retried.
                        if (videoFile.exists()) {
                            videoFile.delete();
                        }
                        Logger.reportMessage(LOG_TAG + ":video capture upload fail");
                    }
                }); //上传视频
            }
        }
    }
}
