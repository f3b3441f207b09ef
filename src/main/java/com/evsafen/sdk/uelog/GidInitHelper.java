/*
 * Attaches a device identifier to logs and network requests at startup, then passes it on to other
 * processes. init first starts device info collection. It then adds a log collector that puts the
 * current gid into each log JSON, and installs an HTTP client customizer whose interceptor adds a
 * ws_gid header to each request. Last, it asks for the gid asynchronously. When the gid arrives, a
 * main-thread task writes the gid and device id to a private file read by sub-processes and
 * overrides the same two global environment values. writeSubProcessParam serializes the map to
 * JSON and replaces the file's whole contents while holding an exclusive file lock.
 */
package com.evsafen.sdk.uelog;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.utils.DeviceIdUtils;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.ObjectMapperHolder;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.core.StringUtils;
import com.evsafen.standardwormpex.application.SyncInit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GidInitHelper {
    public static final String SUB_PROGRESS_DIR = "sub_progress_dir";
    public static final String SUB_PROGRESS_PARAM = "sub_progress_param.txt";
    private static final String TAG = "GidInitHelper";

    @SyncInit
    public static void init(final Application application) {
        final Context context = application.getApplicationContext();
        DeviceInfoHelper.getInstance(context).start2();
        // The collector calls GidHelper.getGid each time a log is collected, so each log carries
        // the value available at that moment rather than one fixed at registration.
        UELogHelper.addCollector(new UELogHelper.LogCollector() {
            @Override
            public void collect(JSONObject jsonObject) {
                try {
                    jsonObject.put("gid", GidHelper.getInstance(context).getGid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        OkHttpClientProvider.setCustomizer(new OkHttpClientCustomizer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                return builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // getCachedGid is read on each request rather than once when the client is
                        // built. nullToEmpty keeps the header present, with an empty value, while
                        // no gid is cached.
                        request = request.newBuilder().addHeader("ws_gid", StringUtils.nullToEmpty(GidHelper.getCachedGid())).build();
                        return chain.proceed(request);
                    }
                }).build();
            }
        });

        GidHelper.getInstance(application).requestGid(new GidHelper.GidCallback() {
            @Override
            public void onGidReady(final String gid) {
                // A zero delay still goes through the main thread's message queue, so the file
                // write and environment override run on the main thread after any work already
                // queued there.
                MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String androidId = DeviceIdUtils.getDeviceId2();

                        Map<String, String> subProcessParamMap = new HashMap<String, String>();
                        subProcessParamMap.put("gid", gid);
                        subProcessParamMap.put("deviceId", androidId);
                        writeSubProcessParam(subProcessParamMap, application);

                        GlobalEnv.overrideEnvironment("gid", gid);
                        GlobalEnv.overrideEnvironment("deviceId", androidId);
                    }
                }, 0);

            }
        });

    }

    public static void writeSubProcessParam(Map subProcessParam, Application app) {
        if (subProcessParam != null) {
            RandomAccessFile randomAccessFile = null;
            FileChannel fileChannel = null;
            FileLock fileLock = null;
            Log.d(TAG, "SubProcessParam:" + subProcessParam.toString());
            // getDir creates the private directory if it is missing, so only the file itself needs
            // the existence check below.
            File sub_progress_dir = app.getDir(SUB_PROGRESS_DIR, Context.MODE_PRIVATE);
            File paramFile = new File(sub_progress_dir, SUB_PROGRESS_PARAM);

            try {
                if (!paramFile.exists()) {
                    paramFile.createNewFile();
                }

                // Mode "rws" makes each write update the file's content and metadata on storage
                // synchronously.
                randomAccessFile = new RandomAccessFile(paramFile, "rws");
                String param = ObjectMapperHolder.getMapper().writeValueAsString(subProcessParam);
                byte[] bytes = param.getBytes();

                fileChannel = randomAccessFile.getChannel();
                // lock() blocks until this process holds an exclusive lock on the whole file, so
                // writers in other processes cannot interleave. Truncating to zero before writing
                // matters: writing a 20-byte JSON over an earlier 30-byte one would otherwise
                // leave 10 stale trailing bytes.
                fileLock = fileChannel.lock();
                fileChannel.truncate(0L);
                fileChannel.write(ByteBuffer.wrap(bytes));
            } catch (Exception e) {
                // A failure at any step is only logged, and the file may then be left empty or
                // unchanged.
                Log.d(TAG, e.toString());
            } finally {
                // The lock is released, then the channel and the file are closed, each in its own
                // try, so a failing close does not skip the ones after it.
                try {
                    if (fileLock != null) fileLock.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fileChannel != null) fileChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (randomAccessFile != null) randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
