/*
 * Provides frame-classification helpers for screen-recording captures, plus the message model
 * reported at the end of a session. A frame is a set of DecodeCodeInfo results. It counts as
 * recognized when any entry has a non-empty decode result, and as located when any entry has a
 * non-empty point list. getSuccessSourceType reduces a frame to a single source code. VideoMessage
 * gathers the type, frames and loaded library info and serializes them to JSON with Jackson.
 * Subclasses implement the VideoCapture lifecycle on top of these helpers.
 */
package com.obdetro.react.utils.video;

import android.graphics.Point;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.syletix.DecodeCodeInfo;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 录屏业务流程
 */
public abstract class BaseVideoCapture implements VideoCapture {
    private static final String TAG = MODULE_NAME + "_AbVideoCapture";

    /**
     * Base type codes kept in the units digit of the reported type; UnuploadVideoCapture adds
     * success-source digits above them.
     */
    protected static final int VIDEO_TYPE_SUCCESS = 1;
    protected static final int VIDEO_TYPE_SUCCESS_SUDDEN = 2;
    protected static final int VIDEO_TYPE_FAIL = 3;
    protected static final int VIDEO_TYPE_COMPOSITE = 4;

    /**
     * 判定数组最后一帧识别
     */
    protected boolean isLastRecognize(ArrayList<Set<DecodeCodeInfo>> picCodes) {
        // Throws IndexOutOfBoundsException on an empty list, so callers must pass at least one
        // frame.
        return isRecognize(picCodes.get(picCodes.size() - 1));
    }

    /**
     * 判定当前帧是否为是识别成功帧
     */
    protected boolean isRecognize(Set<DecodeCodeInfo> picCode) {
        boolean isRecognize = false;
        // An empty set is never recognized, since the loop finds no entry.
        for (DecodeCodeInfo info : picCode) {
            if (!TextUtils.isEmpty(info.getDecodeResult())) {
                isRecognize = true;
                break;
            }
        }
        return isRecognize;
    }

    /**
     * 判定当前帧是否包含定位点
     */
    protected boolean isLocation(Set<DecodeCodeInfo> picCode) {
        boolean isLocation = false;
        for (DecodeCodeInfo info : picCode) {
            List<Point> location = info.getLocation();
            if (location != null && !location.isEmpty()) {
                isLocation = true;
                break;
            }
        }
        return isLocation;
    }

    /**
     * 获取下标区间 [start, last) 内的元素
     */
    protected ArrayList<Set<DecodeCodeInfo>> getInfoCodes(ArrayList<Set<DecodeCodeInfo>> infoCodes, int start, int last) {
        ArrayList<Set<DecodeCodeInfo>> newInfoCodes = new ArrayList<>();
        // start and last must lie within 0..size, otherwise get throws; start >= last yields an
        // empty list. The sets are added by reference, not copied.
        for (int i = start; i < last; i++) {
            newInfoCodes.add(infoCodes.get(i));
        }
        return newInfoCodes;
    }

    /**
     * 获取成功识别码的来源
     */
    protected int getSuccessSourceType(Set<DecodeCodeInfo> successResultSet) {
        // A one-element array lets the anonymous Consumer write the result. Without a scheduler
        // the fromIterable chain runs synchronously, so the value is set before the return below.
        final int[] resultSource = new int[1];
        if (successResultSet == null || successResultSet.isEmpty()) {
            resultSource[0] = 0;
        } else {
            Observable.fromIterable(successResultSet).filter(new Predicate<DecodeCodeInfo>() {
                @Override
                public boolean test(DecodeCodeInfo info) throws Exception {
                    // Entries with source 0 or without a decode result are ignored.
                    return info.getSource() != 0 && !TextUtils.isEmpty(info.getDecodeResult());
                }
            }).map(new Function<DecodeCodeInfo, Integer>() {
                @Override
                public Integer apply(DecodeCodeInfo info) throws Exception {
                    return info.getSource();
                }
            }).distinct().toList().subscribe(new Consumer<List<Integer>>() {
                @Override
                public void accept(List<Integer> sources) throws Exception {
                    // The result is 0 when no entry qualifies, the shared source when all
                    // qualifying entries agree, and 1 when they differ. For example, sources {2,
                    // 2} give 2 and {2, 3} give 1.
                    if (sources == null || sources.isEmpty()) {
                        resultSource[0] = 0;
                    } else if (sources.size() == 1) {
                        resultSource[0] = sources.get(0);
                    } else { // 大于1
                        resultSource[0] = 1;
                    }
                }
            });
        }
        return resultSource[0];
    }

    /**
     * Report payload; Jackson finds the public getters, so each getter name becomes a JSON key and
     * unset fields serialize as null.
     */
    static class VideoMessage {
        int videoType;
        String videoUrl;
        List<Set<DecodeCodeInfo>> codeInfosList;
        String videoPath;
        String loadedSoInfo;

        public int getVideoType() {
            return videoType;
        }

        public void setVideoType(int videoType) {
            this.videoType = videoType;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public List<Set<DecodeCodeInfo>> getCodeInfosList() {
            return codeInfosList;
        }

        public void setCodeInfosList(List<Set<DecodeCodeInfo>> codeInfosList) {
            this.codeInfosList = codeInfosList;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public void setVideoPath(String videoPath) {
            this.videoPath = videoPath;
        }

        public String getLoadedSoInfo() {
            return loadedSoInfo;
        }

        public void setLoadedSoInfo(String loadedSoInfo) {
            this.loadedSoInfo = loadedSoInfo;
        }

        @Override
        public String toString() {
            return "VideoMessage{" +
                    "videoType=" + videoType +
                    ", videoUrl='" + videoUrl + '\'' +
                    ", codeInfosList=" + codeInfosList +
                    ", videoPath='" + videoPath + '\'' +
                    ", loadedSoInfo='" + loadedSoInfo + '\'' +
                    '}';
        }

        public String toJson() {
            String result;
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                result = objectMapper.writeValueAsString(this);
            } catch (JsonProcessingException e) {
                UELogHelper.getInstanceFor(ApplicationUtil.getContext()).saveRnxMessage(TAG + "json转换失败" + e);
                e.printStackTrace();
                // On a serialization failure the error is logged and the toString form is returned
                // instead, so callers always get a non-null string.
                result = toString();
            }
            return result;
        }
    }
}
