/*
 * Sends a periodic JSON heartbeat POST from a main-thread Handler and tracks whether the network
 * counts as reachable. Each round gathers key/value pairs from registered observers, posts them,
 * and then reschedules itself: 30 seconds after a success, 1 second after a failure. If the server
 * call fails, a plain GET to a backup host decides the outcome, and an answer from it still counts
 * as success. One lock guards the failure flag, which the network-change listener set up at class
 * load can also raise. Observers hear each outcome, and timings are saved through the log helper.
 */
package com.evsafen.sdk.heartbeat;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.network.NetBroadcastReceiver;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.NetworkUtils;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HeartBeatExecutor {

    public static final String TAG = "HeartBeat";

    /**
     * Delay before the next round after a success.
     */
    private static final int REPEAT_TIME_MILLSECOND = 1000 * 30; // 30 SECONDS

    /**
     * Probed only to test reachability when the heartbeat server fails.
     */
    private static final String HEART_BEAT_BACKUP_URL = "http://www.baidu.com";

    /**
     * Bound to the main looper, so each round and every onPreSendRequest callback run on the main
     * thread, while the OkHttp callbacks run on OkHttp's threads.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Read and written only inside synchronized (lock); a failed round or the network listener
     * sets it, and a success clears it.
     */
    private boolean isConnectedFailure = false;

    /**
     * Keeps rounds from overlapping: run() claims it with compareAndSet, and each callback
     * releases it before notifying observers.
     */
    private AtomicBoolean isSendingHeartBeat = new AtomicBoolean(false);

    /**
     * The list is its own monitor for both adding and iterating.
     */
    private final List<OnHeartBeatObserver> mOnHeartBeatObservers = new ArrayList<>();

    private static final int REPEAT_TIME_DISCONNECTED_MODE_MILLSECOND = 1000; // 1 SECONDS

    /**
     * Created before the static block runs, because static initializers run in textual order, so
     * the listener below can use it.
     */
    private static HeartBeatExecutor singleInstance = new HeartBeatExecutor();
    private ObjectMapper objectMapper = new ObjectMapper();
    private OkHttpClient mOkHttpClient;
    private SimpleDateFormat mSimpleDateFormat;

    static {
        new DeviceInfo().addDeviceInfo();
        new RemoteCommander().addRemoteCommand();
        ErrorInfo.getInstance().addErrorInfo();
        // The listener returns early while a failure is already recorded, so it reports at most
        // once until a success clears the flag.
        NetBroadcastReceiver.registerNetChangeListener(new Runnable() {
            @Override
            public void run() {

                try {
                    synchronized (lock) {
                        if (singleInstance.isConnectedFailure) {
                            return;
                        }
                        Application context = ApplicationUtil.getApplication();
                        if (context == null) {
                            return;
                        }
                        String type = NetworkUtils.getNetworkTypeName(context);
                        // An empty network type is treated as no network, and notifyFailure with a
                        // null map switches to 1-second polling.
                        if (TextUtils.isEmpty(type)) {
                            singleInstance.isConnectedFailure = true;
                            HeartBeatExecutor.getInstance().notifyFailure(new IOException("WiFi turn off"), null);
                        }
                    }
                } catch (RuntimeException e) {
                    // ignore
                }


            }
        });
    }

    /**
     * Chosen once, at class load, from GlobalEnv.isProduct().
     */
    private static final String HEART_BEAT_URL =
            GlobalEnv.isProduct() ?
                    "https://device-api.vendor.example/device/heartBeat" :
                    "http://b1.beta.vendor.example/device/heartBeat";

    private final static Object lock = new Object();

    public static HeartBeatExecutor getInstance() {
        return singleInstance;
    }

    public HeartBeatExecutor() {
        // Built from the shared client with short timeouts of 1 s to connect and 3 s to read or
        // write, so a dead server ends the round quickly.
        mOkHttpClient = OkHttpClientProvider.getClient()
                .newBuilder()
                .connectTimeout(1, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .build();
        // Used for log timestamps such as 09:15:02 345.
        mSimpleDateFormat = new SimpleDateFormat("HH:mm:ss SSS", Locale.CHINA);
    }

    /**
     * Records the failure, replaces any pending round with one due in 1 second, then tells every
     * observer.
     */
    private void notifyFailure(final IOException e, Map<String, String> resultMap) {
        synchronized (lock) {
            isConnectedFailure = true;
        }
        postHeartBeatRequest(REPEAT_TIME_DISCONNECTED_MODE_MILLSECOND);

        synchronized (mOnHeartBeatObservers) {
            for (OnHeartBeatObserver onHeartBeatObserver : mOnHeartBeatObservers) {
                onHeartBeatObserver.onConnectFailure(e, resultMap);
            }
        }

    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // A request is still in flight, so the round retries in 2 seconds instead of sending a
            // second request.
            if (!isSendingHeartBeat.compareAndSet(false, true)) {
                postHeartBeatRequest(2000);
                return;
            }
            Request.Builder builder = new Request.Builder()
                    .url(HEART_BEAT_URL);
            String heartData = null;
            // Filled by observers and handed back to them in the success or failure callback of
            // this same round.
            Map<String, String> resultMap = new HashMap<>();
            try {
                synchronized (mOnHeartBeatObservers) {
                    for (OnHeartBeatObserver onHeartBeatObserver : mOnHeartBeatObservers) {
                        onHeartBeatObserver.onPreSendRequest(resultMap);
                    }
                }
                if (!resultMap.isEmpty()) {
                    heartData = objectMapper.writeValueAsString(resultMap);
                }

            } catch (RuntimeException ignore) {

            } catch (JsonProcessingException e) {
            }

            MediaType mediaType = MediaType.parse("application/json");
            builder.post(RequestBody.create(mediaType, heartData == null ? "" : heartData));

            Request request = builder.build();

            final StringBuilder logStr = new StringBuilder();

            final long time1 = System.currentTimeMillis();

            mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    PrintWriter printWriter = null;
                    long time2 = 0;
                    try {
                        StringWriter stringWriter = new StringWriter();
                        printWriter = new PrintWriter(stringWriter);
                        e.printStackTrace(printWriter);
                        // Produces an entry such as "server(time=09:15:02 345 duration=1004)"
                        // followed by the message and stack trace.
                        logStr.append("server(time=")
                                .append(mSimpleDateFormat.format(new Date(time1)))
                                .append(" duration=")
                                .append(System.currentTimeMillis() - time1)
                                .append(")\n");
                        logStr.append(e.getMessage()).append(stringWriter.toString());
                        // The probe runs synchronously on the OkHttp callback thread, and time2
                        // marks its start for the duration below.
                        time2 = System.currentTimeMillis();
                        // The response is closed without being read. Only reaching the host matters.
                        mOkHttpClient.newCall(new Request.Builder().url(HEART_BEAT_BACKUP_URL).build()).execute().close();
                        logStr.append("baidu(time=")
                                .append(mSimpleDateFormat.format(new Date(time2)))
                                .append(" duration=")
                                .append(System.currentTimeMillis() - time2)
                                .append(")\n");
                        UELogHelper.getInstanceFor(ApplicationUtil.getApplication())
                                .saveKeyValue(TAG, logStr.toString());
                    } catch (IOException e1) {
                        // Reached only when the probe itself throws, so this round counts as a
                        // real failure.
                        logStr.append("baidu(time=")
                                .append(mSimpleDateFormat.format(new Date(time2)))
                                .append(" duration=")
                                .append(System.currentTimeMillis() - time2)
                                .append(")\n");
                        UELogHelper.getInstanceFor(ApplicationUtil.getApplication())
                                .saveKeyValue(TAG, logStr.toString());
                        // Cleared before notifyFailure so the 1-second round it schedules can
                        // claim the flag.
                        isSendingHeartBeat.set(false);
                        notifyFailure(e, resultMap);
                        return;
                    } finally {
                        // Runs on both paths, including the early return.
                        if (printWriter != null) {
                            printWriter.close();
                        }
                    }
                    // the backup host answered, so the network counts as available
                    isSendingHeartBeat.set(false);
                    notifySuccess(null, resultMap);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any HTTP response counts as success whatever its status code, because the
                    // server was reached.
                    isSendingHeartBeat.set(false);
                    notifySuccess(response, resultMap);
                    logStr.append("server(time=").append(mSimpleDateFormat.format(new Date(time1))).append(" duration=").append(System.currentTimeMillis() - time1).append(")\n");
                    UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveKeyValue(TAG, logStr.toString());
                }
            });
        }
    };

    /**
     * Clears the failure flag, schedules the next round in 30 seconds, then tells every observer;
     * response is null when only the backup host answered.
     */
    private void notifySuccess(Response response, Map<String, String> resultMap) {
        synchronized (lock) {
            isConnectedFailure = false;
        }
        postHeartBeatRequest(REPEAT_TIME_MILLSECOND);
        synchronized (mOnHeartBeatObservers) {
            for (OnHeartBeatObserver onHeartBeatObserver : mOnHeartBeatObservers) {
                onHeartBeatObserver.onConnectSuccess(response, resultMap);
            }
        }
    }

    /**
     * Starts true, because the flag starts false.
     */
    public boolean isNetworkAvailable() {
        synchronized (lock) {
            return !isConnectedFailure;
        }
    }

    /**
     * removeCallbacks leaves at most one pending round, so the latest call wins; for example, a
     * failure's 1-second delay replaces a pending 30-second one. Negative delays are clamped to 0.
     */
    public synchronized void postHeartBeatRequest(long repeat) {
        if (repeat < 0) {
            repeat = 0;
        }


        mHandler.removeCallbacks(mRunnable);

        mHandler.postDelayed(mRunnable, repeat);
    }

    /**
     * Queues the first round with no delay on the main looper.
     */
    public void startSendHeartBeatLog() {
        postHeartBeatRequest(0);
    }

    /**
     * Duplicates are not checked, so a listener added twice is called twice.
     */
    public void addHeartBeatListener(OnHeartBeatObserver listener) {
        synchronized (mOnHeartBeatObservers) {
            mOnHeartBeatObservers.add(listener);
        }
    }

    /**
     * Every method is empty by default, so subclasses override only what they need; entries put
     * into sendData in onPreSendRequest become the JSON body.
     */
    public static abstract class OnHeartBeatObserver {
        public void onPreSendRequest(Map<String, String> sendData) {

        }

        public void onConnectSuccess(Response response, Map<String, String> resultMap) {

        }

        public void onConnectFailure(IOException e, Map<String, String> resultMap) {

        }
    }
}
