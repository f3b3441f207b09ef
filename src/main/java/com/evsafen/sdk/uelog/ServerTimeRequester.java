/*
 * Fetches the server time over HTTP and passes it to ServerTimeHolder, keeping at most one request
 * in flight. requestIfIdle claims the requesting flag, and each finished request clears it. A
 * failure, a non-success reply, an unparsable body or a value under the minimum schedules another
 * try after 5 s. A valid value is paired with the midpoint of the elapsed clock around the call
 * and recorded. Before that, when a stored offset exists, a gap of over 10 s from the current
 * estimate can mark boot time undependable, and the resulting state is reported as a metric. Going
 * to the background resets the in-memory time, and returning to the foreground requests again.
 */
package com.evsafen.sdk.uelog;

import android.os.SystemClock;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.SharedPreferencesUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimeRequester {
    public static final String logTag = "ServerTimeRequester";
    private static final long minValidServerTime = 1505716845502L; // 小于该值的 serverTime 视为非法
    private static final String preBootTimeKey = "pre_boot_time";
    private static final String prePowerOnTimeKey = "pre_power_on_time";
    private static final String diffTimeKey = "diff_time";
    private static final String bootTimeDependableKey = "is_boot_time_dependable";

    /**
     * This stays true until the first valid response in this process, whether or not a stored
     * offset existed then.
     */
    private static boolean firstRequest = true;

    /**
     * Whether a dependable stored offset existed when this launch got its first valid response.
     */
    private static boolean launchOffsetRestored = false;

    private static final String serverTimeUrl = GlobalEnv.isProduct() ?
            "https://ms.prod.example/app/time" : "http://ms.test.example/app/time";

    /**
     * The singleton is created eagerly when the class loads.
     */
    public static ServerTimeRequester instance = new ServerTimeRequester();
    private AtomicBoolean requesting = new AtomicBoolean(false);

    private ServerTimeRequester() {
    }

    public static ServerTimeRequester getInstance() {
        return instance;
    }

    public void observeAppState() {
        AppStateUtil.addCallback(new AppStateUtil.AppStateCallback() {
            @Override
            public boolean onBackground() {
                Logger.debug(logTag, "getServerTime on Background");
                ServerTimeHolder.resetServerTime();
                return false;
            }

            @Override
            public boolean onForeground() {
                Logger.debug(logTag, "getServerTime on Foreground");
                // The flag is forced clear even if an earlier call is still pending, so returning
                // to the foreground always sends a request. The earlier call can still finish and
                // record its value.
                requesting.set(false);
                requestIfIdle();
                return false;
            }
        }, false);
    }

    public void requestIfIdle() {
        // compareAndSet makes claiming atomic: among concurrent callers only one sees false and
        // sends the request.
        if (requesting.compareAndSet(false, true)) {
            requestServerTime();
        }
    }

    private void requestServerTime() {
        Logger.debug(logTag, "Start request server time");
        final long astClientTime = SystemClock.elapsedRealtime();
        Request request = new Request.Builder()
                .get()
                .url(serverTimeUrl)
                .build();

        OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                requesting.set(false);
                // The flag is cleared before the retry is scheduled, so the retry's requestIfIdle
                // can claim it.
                scheduleRetry(5000l);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    long afterClientTime = SystemClock.elapsedRealtime();

                    if (!response.isSuccessful()) {
                        // The return still runs the finally below, so the flag is clear before the
                        // retry fires 5 s later.
                        scheduleRetry(5000l);
                        return;
                    }
                    String serverTimeStr = response.body().string();
                    long serverTimeLong;
                    try {
                        serverTimeLong = Long.parseLong(serverTimeStr);
                    } catch (Exception e) {
                        scheduleRetry(5000l);
                        return;
                    }
                    if (serverTimeLong < minValidServerTime) {
                        Logger.debug(logTag, "serverTime is illegal");
                        Logger.info(logTag, "serverTime is illegal: " + serverTimeLong);
                        scheduleRetry(5000l);
                    } else {
                        Logger.debug(logTag, "serverTime is legal");
                        // 可信serverTime
                        long lastStartTime = SharedPreferencesUtil.getDefaultLong(preBootTimeKey, 0);
                        long lastDiffTime = SharedPreferencesUtil.getDefaultLong(diffTimeKey, 0);
                        long lastPowerOnTime = SharedPreferencesUtil.getDefaultLong(prePowerOnTimeKey, 0);

                        // Example: sent at elapsed 10 000 and answered at 10 400 gives 10 200,
                        // which treats the server as having stamped its time halfway through the
                        // round trip.
                        long estimatedBootTime = astClientTime + (afterClientTime - astClientTime) / 2;
                        if (lastStartTime != 0 && lastPowerOnTime != 0 && lastDiffTime != 0) {
                            //时候 两次获取时间 时北京差大于我们预期误差时间
                            long serverTime = ServerTimeHolder.getServerTime2();
                            boolean preBootTimeIsAvailable = SharedPreferencesUtil.getDefaultBoolean(bootTimeDependableKey, true);
                            if (firstRequest) {
                                // This is captured only on the first valid response. If that
                                // response finds no stored record, firstRequest is still cleared
                                // below and launchOffsetRestored stays false, so this process
                                // never marks boot time undependable.
                                launchOffsetRestored = preBootTimeIsAvailable;
                            }
                            // Compares the local estimate with the new server time; over 10 000 ms
                            // apart marks boot time unreliable, except on the first request or when
                            // no stored offset was restored at launch.
                            boolean diffBootTime = Math.abs(serverTime - serverTimeLong) > 10_000;
                            if (diffBootTime && !firstRequest && launchOffsetRestored) {
                                Logger.debug(logTag, "Get ServerTime: bootTime is undependable and set it to false.");
                                // No code here sets the flag back to true, so after this
                                // getServerTime2 skips the stored offset on every later launch.
                                SharedPreferencesUtil.putDefaultBoolean(bootTimeDependableKey, false);
                            } else {
                                Logger.debug(logTag, "Get ServerTime: bootTime is dependable.");
                            }

                            // The flag is read again so the metric reports any change just made:
                            // "1" means dependable and "0" means not.
                            boolean postPreBootTimeIsAvailable = SharedPreferencesUtil.getDefaultBoolean(bootTimeDependableKey, true);

                            if (postPreBootTimeIsAvailable)
                                reportBootTimeState("1", serverTimeLong);
                            else
                                reportBootTimeState("0", serverTimeLong);
                            Logger.info(logTag, "preBootTimeState is " + preBootTimeIsAvailable + " postPreBootTimeState is " + postPreBootTimeIsAvailable);
                            Logger.debug(logTag, "Get ServerTime: bootTime is dependable");
                        }

                        if (firstRequest) {
                            firstRequest = false;
                        }
                        // The value is recorded even when boot time was just marked undependable.
                        // recordServerTime then updates the in-memory pair only if the app is in
                        // the foreground.
                        ServerTimeHolder.recordServerTime(serverTimeLong, estimatedBootTime);
                    }
                } catch (Exception e) {
                    // An exception here is only logged and schedules no retry. The next request
                    // comes from a return to the foreground or another requestIfIdle call.
                    Logger.info(logTag, "Error while get server time " + ThrowableStringifier.stringify(e));
                } finally {
                    requesting.set(false);
                }
            }
        });
    }

    private void scheduleRetry(long delay) {
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestIfIdle();
            }
        }, delay);
    }

    public void reportBootTimeState(String state, long serverTime) {
        try {
            JSONObject metricObj = new JSONObject();
            metricObj.put("metricName", "isBootTimeAvailable");
            metricObj.put("value", state);
            metricObj.put("timestamp", serverTime);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("wmonitor", metricObj);
            // The metric is nested under "wmonitor", given the common log fields, and reported
            // using the server time as its timestamp.
            Logger.reportJson(UELogHelper.getInstance().addCommonFields(jsonObject));
        } catch (JSONException e) {
            Logger.error(logTag, e.getMessage(), e);
        }
    }
}
