/*
 * Tracks recognition frames for one scan session and, at the end, reports the chosen frames and an
 * outcome type without uploading video. onRecognizeResult appends timestamped frames and trims old
 * location-free history. checkMiddleSuccess runs when the newest frame is recognized: it picks the
 * located run leading up to that frame and stores it as middleSuccessData. handleFinish builds a
 * VideoMessage either from the first located run (failure) or from the stored success plus any
 * later success frames, then logs and reports it as JSON. reset clears both pieces of state
 * between sessions. A single lazily created instance is shared.
 */
package com.obdetro.react.utils.video;

import com.evsafen.sdk.utils.Logger;
import com.evsafen.soupdate.SoUpdateManager;
import com.syletix.DecodeCodeInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 不需要上传录屏相关
 */
public class UnuploadVideoCapture extends BaseVideoCapture {
    private static final String UNUPLOAD_TAG = MODULE_NAME + "_unuploadVideo";
    private static UnuploadVideoCapture instance = null;
    /**
     * Frames in arrival order; trimming and reset replace the list rather than clearing it.
     */
    private List<FrameInfo> frameInfos = new ArrayList<>(300);
    /**
     * Non-null once a middle success was seen this session; it stops trimming and switches
     * handleFinish to the success path.
     */
    private MiddleSuccessData middleSuccessData;

    private UnuploadVideoCapture() {
    }

    public static UnuploadVideoCapture getInstance() {
        if (instance == null) {
            synchronized (VideoUploader.class) {
                if (instance == null) {
                    instance = new UnuploadVideoCapture();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean shouldRecord() {
        return VideoCaptureConfig.shouldRecordEnabled;
    }

    @Override
    public void onRecognizeResult(int frameIndex, int frameRate, Set<DecodeCodeInfo> set, String result) {
        // 帧数过多且当前帧无定位点时，只保留最后几帧
        if (!isLocation(set) && middleSuccessData == null && frameInfos.size() > VideoCaptureConfig.invalidImageFrame + 20) {
            // Trims only before any middle success, and only on a location-free frame. With the
            // default invalidImageFrame of 5, trimming happens once more than 25 frames are held,
            // and just the last 5 are kept as lead-in for a later located run.
            List<FrameInfo> infos = new ArrayList<>();
            for (int i = frameInfos.size() - VideoCaptureConfig.invalidImageFrame; i < frameInfos.size(); i++) {
                infos.add(frameInfos.get(i));
            }
            frameInfos = infos;
        }
        FrameInfo frameInfo = new FrameInfo();
        frameInfo.pictureCodes = set;
        // Wall-clock arrival time in milliseconds; all interval checks below compare these values.
        frameInfo.time = System.currentTimeMillis();
        Logger.info(UNUPLOAD_TAG, "当前帧记录成功:" + frameInfo);
        frameInfos.add(frameInfo);
    }

    @Override
    public void checkMiddleSuccess() {
        if (frameInfos == null || frameInfos.isEmpty()) {
            return;
        }
        // Runs only when the newest frame decoded something; the backward walk then finds where
        // the located run leading to it began.
        if (isRecognize(frameInfos.get(frameInfos.size() - 1).pictureCodes)) {
            int videoType = 0;
            int firstLocationIndex = -1;
            long endTime = frameInfos.get(frameInfos.size() - 1).time;
            // Walks back from the newest frame. Located frames within
            // locationImageExcludeSuccessMs of the end are passed over. The first older located
            // frame sets firstLocationIndex to the frame after it. Going beyond include + exclude
            // ms ends the walk as a plain success.
            for (int i = frameInfos.size() - 1; i >= 0; i--) {
                FrameInfo frameInfo = frameInfos.get(i);
                Set<DecodeCodeInfo> pictureCode = frameInfo.pictureCodes;
                long lastInterval = endTime - frameInfo.time;
                if (isLocation(pictureCode)) {
                    if (lastInterval > VideoCaptureConfig.locationImageExcludeSuccessMs) {
                        if (firstLocationIndex == -1) {
                            firstLocationIndex = i + 1;
                        }
                        // 最终条件
                        if (lastInterval > VideoCaptureConfig.locationImageIncludeSuccessMs + VideoCaptureConfig.locationImageExcludeSuccessMs) {
                            videoType = VIDEO_TYPE_SUCCESS;
                            break;
                        }
                    }
                } else {
                    // 当前帧无定位点
                    firstLocationIndex = i + 1;
                    // Example with 1000 ms frames, where t=0 has no location and t=1000..5000 are
                    // located with the last one recognized. The walk stops at index 0 with
                    // lastInterval 5000, which is not under 3000. The type is therefore COMPOSITE
                    // and firstLocationIndex is 1.
                    if (lastInterval < VideoCaptureConfig.locationImageIncludeSuccessMs) {
                        videoType = VIDEO_TYPE_SUCCESS;
                    } else {
                        videoType = VIDEO_TYPE_COMPOSITE;
                    }
                    break;
                }
            }
            // No frame stopped the walk, so every frame is located and within include + exclude ms
            // of the end. The run starts at index 0, and it counts as a plain success only when
            // the whole history is shorter than locationImageIncludeSuccessMs.
            if (videoType == 0) {
                long lastInterval = endTime - frameInfos.get(0).time;
                if (lastInterval < VideoCaptureConfig.locationImageIncludeSuccessMs) {
                    videoType = VIDEO_TYPE_SUCCESS;
                    firstLocationIndex = 0;
                } else if (lastInterval < VideoCaptureConfig.locationImageIncludeSuccessMs + VideoCaptureConfig.locationImageExcludeSuccessMs) {
                    videoType = VIDEO_TYPE_COMPOSITE;
                    firstLocationIndex = 0;
                } else {
                    videoType = VIDEO_TYPE_COMPOSITE;
                    firstLocationIndex = 0;
                }
            }
            // 最后一帧识别成功 且 在上一个循环的结束之后,可能是后来成功的
            if (firstLocationIndex == frameInfos.size() - 1) {
                videoType = VIDEO_TYPE_SUCCESS_SUDDEN;
            }
            // The start steps back invalidImageFrame frames for lead-in and is then clamped into
            // 0..size-1, e.g. 1 - 5 = -4 becomes 0. This way the stored list always holds at least
            // the newest frame.
            firstLocationIndex = firstLocationIndex - VideoCaptureConfig.invalidImageFrame;
            firstLocationIndex = firstLocationIndex < 0 ? 0 : firstLocationIndex >= frameInfos.size() ? frameInfos.size() - 1 : firstLocationIndex;
            // Each qualifying call replaces any earlier middleSuccessData.
            middleSuccessData = new MiddleSuccessData();
            middleSuccessData.pictureCodesList = collectPictureCodes(frameInfos, firstLocationIndex, frameInfos.size());
            middleSuccessData.videoType = videoType;
            // The success source is moved into the tens digit (source 2 gives 20), and
            // handleFinish adds it to the final type.
            middleSuccessData.videoSuccessFirst = getSuccessSourceType(frameInfos.get(frameInfos.size() - 1).pictureCodes) * 10;
            Logger.info(UNUPLOAD_TAG, "中间识别成功:" + middleSuccessData);
        }
    }

    @Override
    public void handleFinish(long endAt) {
        try {
            if (frameInfos == null || frameInfos.isEmpty()) {
                return;
            }
            BaseVideoCapture.VideoMessage videoMessage = new BaseVideoCapture.VideoMessage();
            // 没有中间成功过
            if (middleSuccessData == null) {
                // With no middle success, the run starts at the first located frame. It ends,
                // exclusive, at the first location-free frame after it, or at the first frame more
                // than locationImageExcludeSuccessMs after it, whichever comes first.
                int endIndex = -1;
                int startIndex = -1;
                long startTime = frameInfos.get(0).time;
                for (int i = 0, size = frameInfos.size(); i < size; i++) {
                    Set<DecodeCodeInfo> pictureCode = frameInfos.get(i).pictureCodes;
                    long curFrameTime = frameInfos.get(i).time;
                    if (isLocation(pictureCode)) {
                        // 存在定位点
                        if (startIndex == -1) {
                            startIndex = i;
                            startTime = curFrameTime;
                        }
                    } else {
                        // 不存在定位点
                        if (startIndex != -1) {
                            // 上次有定位点 这次没有定位点
                            endIndex = i;
                            break;
                        }
                    }
                    // 第一个定位点之后超过时限则结束
                    if (startIndex != -1 && curFrameTime - startTime > VideoCaptureConfig.locationImageExcludeSuccessMs) {
                        endIndex = i;
                        break;
                    }
                }
                // With no end found, the run lasts through the last frame.
                endIndex = endIndex == -1 ? frameInfos.size() : endIndex;
                // A session without any located frame reports nothing.
                if (startIndex == -1) {
                    Logger.info(UNUPLOAD_TAG, "无效的识别：" + frameInfos);
                    return;
                }
                // Lead-in frames are added before the start, e.g. startIndex 7 with
                // invalidImageFrame 5 starts the list at 2; values below 0 clamp to 0.
                startIndex = startIndex - VideoCaptureConfig.invalidImageFrame;
                startIndex = startIndex < 0 ? 0 : startIndex;
                videoMessage.setCodeInfosList(collectPictureCodes(frameInfos, startIndex, endIndex));
                videoMessage.setVideoType(VIDEO_TYPE_FAIL);
            } else {
                // 拼接中间成功结果和最终成功结果
                List<Set<DecodeCodeInfo>> pictureCodes = new ArrayList<>(middleSuccessData.pictureCodesList);
                // pictureCodesList is never empty, because checkMiddleSuccess clamps its start
                // below frameInfos.size().
                Set<DecodeCodeInfo> lastPictureCodes = middleSuccessData.pictureCodesList.get(middleSuccessData.pictureCodesList.size() - 1);
                // 最后帧不是中间成功帧 且 当前识别成功结尾
                if (!lastPictureCodes.equals(frameInfos.get(frameInfos.size() - 1).pictureCodes) && isRecognize(frameInfos.get(frameInfos.size() - 1).pictureCodes)) {
                    LinkedList<Set<DecodeCodeInfo>> successCodes = new LinkedList<>();
                    // The sets in middleSuccessData are the same objects held in frameInfos, so
                    // this walk stops on reference identity at the newest middle frame. Prepending
                    // keeps the later frames in their original order.
                    for (int index = frameInfos.size() - 1; index >= 0; index--) {
                        Set<DecodeCodeInfo> pictureCode = frameInfos.get(index).pictureCodes;
                        if (pictureCode == lastPictureCodes) {
                            break;
                        }
                        successCodes.addFirst(pictureCode);
                    }
                    pictureCodes.addAll(successCodes);
                    // The type digits are final source x100 + middle source x10 + middle type,
                    // e.g. final source 3, middle source 2 and type 1 give 321.
                    videoMessage.setVideoType(getSuccessSourceType(frameInfos.get(frameInfos.size() - 1).pictureCodes) * 100 + middleSuccessData.videoSuccessFirst + middleSuccessData.videoType);
                } else {
                    // Otherwise only the middle success is reported, with no hundreds digit.
                    videoMessage.setVideoType(middleSuccessData.videoSuccessFirst + middleSuccessData.videoType);
                }
                videoMessage.setCodeInfosList(pictureCodes);
            }
            videoMessage.setLoadedSoInfo(SoUpdateManager.getCurrentInfo());

            String json = videoMessage.toJson();
            Logger.info(UNUPLOAD_TAG, "识别类型确定成功:" + json);
            // The JSON is both logged and reported; this path sets no video path or URL.
            Logger.reportMessage(UNUPLOAD_TAG + json);
        } catch (Exception e) {
            // Any exception, including index errors from the slicing above, is reported here
            // instead of reaching the caller.
            e.printStackTrace();
            Logger.reportMessage(UNUPLOAD_TAG + " handlerFinishEncoder:onResponse" + e.toString());
        }
    }

    @Override
    public void reset() {
        // middleSuccessData is cleared here, so a previous middle success does not affect the
        // next session.
        middleSuccessData = null;
        frameInfos = new ArrayList<>(100);
        VideoUploader.clearCacheFiles();
    }

    @Override
    public boolean shouldUpload() {
        return VideoCaptureConfig.shouldRecordEnabled;
    }

    @Override
    public String getVideoPath2() {
        // This capture keeps no recording file, so it has no local path to return.
        return null;
    }

    /**
     * Returns the frames' sets by reference for the range [start, last); the bounds rules match
     * getInfoCodes.
     */
    private ArrayList<Set<DecodeCodeInfo>> collectPictureCodes(List<FrameInfo> infoList, int start, int last) {
        ArrayList<Set<DecodeCodeInfo>> newInfoCodes = new ArrayList<>();
        for (int i = start; i < last; i++) {
            newInfoCodes.add(infoList.get(i).pictureCodes);
        }
        return newInfoCodes;
    }

    /**
     * One frame: its decoded set and its arrival time in milliseconds.
     */
    private static class FrameInfo {
        Set<DecodeCodeInfo> pictureCodes;
        long time;

        @Override
        public String toString() {
            return "FrameInfo{" +
                    "pictureCodesList=" + pictureCodes +
                    ", time=" + time +
                    '}';
        }
    }

    /**
     * Snapshot taken by checkMiddleSuccess: the frames from lead-in to the success frame, the base
     * type, and the success source already multiplied by 10.
     */
    private static class MiddleSuccessData {
        public List<Set<DecodeCodeInfo>> pictureCodesList;
        public int videoType;
        public int videoSuccessFirst;

        @Override
        public String toString() {
            return "MiddleSuccessData{" +
                    "pictureCodesList=" + pictureCodesList +
                    ", videoType=" + videoType +
                    ", videoSuccessFirst=" + videoSuccessFirst +
                    '}';
        }
    }
}
