/*
 * Singleton that owns the active log settings, decides per tag whether Lg may print, and uploads
 * buffered log entries. Settings come from preferences or, on first use, from defaults that are
 * written back. While server sending is on, a background thread wakes once a second. It moves
 * Lg.logList into its own pending list, trims that list to the newest 1000 entries and posts it as
 * JSON to the configured address. The pending list is cleared only after a successful response, so
 * a failed post is resent with newer entries on the next tick.
 */
package com.obdetro.react.devsupport.log;

import android.os.Build;

import com.obdetro.react.devsupport.PrefsHelper;
import com.obdetro.react.utils.JsonUtils;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ReactLogHelper {

    public static final String[] FILTER_TAGS = new String[] {Lg.NATIVE_TAG, Lg.JS_TO_NATIVE_TAG, Lg.NATIVE_TO_JS_TAG, Lg.REACT_NATIVE_JS_TAG, Lg.PERFORMANCE_TAG, Lg.TIMER_TAG};
    private static final String[] TIMER_TAGS = new String[] {Lg.TIMER_TIMING_TAG, Lg.TIMER_JSCALL_TAG, Lg.TIMER_JSTIMERSEXECUTION_TAG};
    /**
     * Upload cap: with 1200 pending entries, subSize is 200 and the 200 oldest are dropped,
     * leaving 1000.
     */
    private static final int MAX_LOG_COUNT = 1000;
    private static final boolean DEBUG_ENABLED = !GlobalEnv.isProduct();
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static ReactLogHelper instance = null;
    protected LogSettingModule settings;
    private LogUploadThread uploadThread = null;
    private okhttp3.OkHttpClient httpClient = OkHttpClientProvider.getClient();
    private List<ReactLogModule> pendingLogs = new LinkedList<>();

    private ReactLogHelper() {
        initSettings();
    }

    /**
     * Created on the first call; Lg's static initializer is one such caller.
     */
    public static ReactLogHelper getInstance() {
        if (instance == null) {
            instance = new ReactLogHelper();
        }
        return instance;
    }

    public void startUpload() {
        // The null uploadThread check stops a second call from starting another thread while one
        // is recorded.
        if (settings != null &&
                settings.getUrl() != null &&
                !settings.getUrl().equals("") &&
                settings.isCanSendLogForServer() &&
                uploadThread == null
                ) {
            uploadThread = new LogUploadThread();
            uploadThread.start();
        }
    }

    public void stopUpload() {
        if (uploadThread != null) {
            // The thread is only asked to stop, so it exits after its current upload and sleep.
            // The field is cleared at once, so startUpload may start a new thread in the meantime.
            uploadThread.requestStop();
            uploadThread = null;

        }
    }

    public void applySettings(LogSettingModule settings) {
        this.settings = settings;
        // Also pushes the print switch into Lg, whose static copy otherwise holds only the value
        // read at class initialization.
        Lg.canPintLogAS = settings.isCanPrintLogForAS();

        if (this.settings.isCanSendLogForServer()) {
            startUpload();
        } else {
            stopUpload();
        }
    }

    private void uploadLogs() {
        // A missing or empty address stops the uploader from inside its own loop, ending it after
        // this pass.
        if(settings == null || settings.getUrl() == null || "".equals(settings.getUrl())) {
            stopUpload();
            return;
        }

        String json = drainLogsAsJson();
        if (json != null && !"".equals(json.toString())) {
            postLogs(json);
        }
    }

    private void postLogs(String logs) {
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, logs);
        Request request = new Request.Builder()
                .url("http://" + settings.getUrl())
                .post(requestBody)
                .build();
        try {
            Response response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                pendingLogs.clear();
            }
            response.close();
        } catch (IOException e) {
            Lg.e("ReactLogHelper", e.getMessage(), e);
        }
    }

    private String drainLogsAsJson() {
        String result = null;
        // Nothing is serialized when both lists are empty, so an idle tick sends no request.
        if(pendingLogs.size() > 0 || Lg.logList.size() > 0){
            synchronized (Lg.logList) {
                pendingLogs.addAll(Lg.logList);
                Lg.logList.clear();
            }
            int subSize = pendingLogs.size() - MAX_LOG_COUNT;
            if (subSize > 0) {
                pendingLogs.subList(0, subSize).clear();
            }
            result = JsonUtils.toJsonString(pendingLogs);
        }
        return result;
    }

    public void sendSingleLog(String log) {
        if (settings != null && settings.getUrl() != null && !"".equals(settings.getUrl()) && log != null) {
            // Sent straight away as a single JSON object rather than through the pending batch.
            ReactLogModule logModule = new ReactLogModule("demoapp", Build.MODEL, log, System.currentTimeMillis());
            String logs = JsonUtils.toJsonString(logModule);
            postLogs(logs);
        }
    }

    public boolean shouldPrintLog(String tag, String message) {
        // Lookup order: an exact filter-map entry for the tag, then the TIMER entry for timer
        // logs, then the NATIVE entry for everything else. Release builds never print.
        if (DEBUG_ENABLED && settings != null) {
            Map<String, Boolean> filter = settings.getFilterMap();
            if (filter.containsKey(tag)) {
                return filter.get(tag);
            } else if (isTimerLog(tag, message)) {
                return filter.get(Lg.TIMER_TAG);
            }

            return filter.get(Lg.NATIVE_TAG);
        } else {
            return false;
        }
    }

    private boolean isTimerLog(String tag, String message) {
        // Because && binds tighter than ||, this is true for the Timing tag, or for the JSCall tag
        // when the message mentions JSTimersExecution.
        return TIMER_TAGS[0].equals(tag) || TIMER_TAGS[1].equals(tag) && message != null && message.contains(TIMER_TAGS[2]);
    }

    public void initSettings() {
        settings = PrefsHelper.loadLogSettings();
        if (settings == null) {
            settings = new LogSettingModule();
            settings.setFilterMap(createDefaultFilterMap());
            // Persisted immediately under key_rn_log, so the settings screen finds a full set on
            // first open.
            PrefsHelper.putString2("key_rn_log", JsonUtils.toJsonString(settings));
        }
    }

    private Map<String, Boolean> createDefaultFilterMap() {
        Map<String, Boolean> filterMap = new HashMap<>();
        for (String tag: FILTER_TAGS) {
            filterMap.put(tag, false);
        }

        return filterMap;
    }

    /**
     * Polls once a second until requestStop. An interrupt during sleep is logged, and the loop
     * continues while running stays true.
     */
    private class LogUploadThread extends Thread {
        boolean running = true;

        @Override
        public void run() {
            while (running) {
                try {
                    uploadLogs();
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.error("ReactLogHelper", e.getMessage(), e);
                }
            }
        }

        public void requestStop() {
            this.running = false;
        }
    }
}
