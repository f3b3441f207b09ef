/*
 * Runs the SDK's synchronous startup. It prepares shared utilities and lifecycle hooks, configures
 * how OkHttp clients are built, selects the log printer, starts UELog with its collectors, and
 * registers network-change and page-recording hooks. The static fields hold the switches and
 * values that init and the OkHttp customizer branch on, so they must hold their final values
 * before those run. Background tasks go through PerfTrace, so first-launch recording, SSL warm-up
 * and storage monitoring complete after init returns.
 */
package com.evsafen.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.network.HttpDns;
import com.evsafen.sdk.network.LazySSLSocketFactory;
import com.evsafen.sdk.network.NetBroadcastReceiver;
import com.evsafen.sdk.network.NetworkEnum;
import com.evsafen.sdk.network.NetworkInfoManager;
import com.evsafen.sdk.network.OkHttpEventListener;
import com.evsafen.sdk.network.RequestDurationInterceptor;
import com.evsafen.sdk.network.SslHelper;
import com.evsafen.sdk.network.TrafficControlInterceptor;
import com.evsafen.sdk.network.EvsafenDnsResolver;
import com.evsafen.sdk.network.WsHeaderInterceptor;
import com.evsafen.sdk.recovery.RecoveryModelManager;
import com.evsafen.sdk.tool.FirstLaunch;
import com.evsafen.sdk.tool.PageRecorder2;
import com.evsafen.sdk.tool.StorageMonitor;
import com.evsafen.sdk.uelog.SessionIdHolder;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelog.UelogCompatHelper;
import com.evsafen.sdk.utils.ActivityLifecycleProvider;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.SharedPreferencesUtil;
import com.evsafen.sdk.utils.ShopLogger;
import com.evsafen.standardwormpex.thread.PerfTrace;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.SyncInit;

import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInitHelper {
    public static final String TAG = "SdkInitHelper";

    @AcceptProp(name = "BASE_ENABLE_GLOBAL_TRAFFIC_CONTROL", defaultValue = "false")
    public static boolean trafficControlEnabled;
    @AcceptProp(name = "BASE_CLIENT_AUTHENTICATION", defaultValue = "true")
    public static boolean clientAuthenticationEnabled;

    @AcceptProp(name = "BASE_LOG_STRATEGY", defaultValue = "Default")
    public static String logStrategy;
    @AcceptProp(name = "BASE_ENABLE_JS_UELOG", defaultValue = "true")
    public static boolean ueLogJsEnabled;
    /**
     * Passed to UELogHelper.init as its send interval; the default text gives 10000.
     */
    @AcceptProp(name = "BASE_UELOG_SEND_TIME_INTERVAL", defaultValue = "10000")
    public static long ueLogSendInterval;
    /**
     * Used as the UELog endpoint only when GlobalEnv.isProduct() is true; other environments get a
     * fixed test URL.
     */
    @AcceptProp(name = "BASE_UELOG_RELEASE_REMOTE_URL", defaultValue = "https://ms.prod.example/stat/app/log/v2")
    public static String ueLogRemoteUrl;
    @AcceptProp(name = "BASE_ENABLE_NETWORK_WMONITOR_LOG", defaultValue = "false")
    public static boolean networkWmonitorLogEnabled;
    @AcceptProp(name = "BASE_ENABLE_NETWORK_DETAIL_LOG", defaultValue = "false")
    public static boolean networkDetailLogEnabled;
    @AcceptProp(name = "BASE_LOG_CR_TYPE", defaultValue = "")
    public static String logCrType;
    /**
     * Handed together with logCrType to UelogCompatHelper.setBaseLogCr.
     */
    @AcceptProp(name = "BASE_LOG_CR_DIR_SIZE", defaultValue = "-1")
    public static int logCrDirSize;

    @AcceptProp(name = "BASE_ENABLE_STORAGE_MONITOR", defaultValue = "false")
    public static boolean storageMonitorEnabled;

    @AcceptProp(name = "BASE_HTTPDNS_ENABLE", defaultValue = "true")
    public static boolean httpDnsEnabled;
    @AcceptProp(name = "BASE_HTTPDNS_APP_KEY", defaultValue = "YOUR_HTTPDNS_APP_KEY")
    public static String httpDnsAppKey;
    @AcceptProp(name = "BASE_HTTPDNS_ID", defaultValue = "YOUR_HTTPDNS_ID")
    public static String httpDnsId;
    @AcceptProp(name = "BASE_HTTPDNS_KEY", defaultValue = "YOUR_HTTPDNS_KEY")
    public static String httpDnsKey;
    /**
     * Passed to HttpDns.init when a client is built while httpDnsEnabled is set.
     */
    @AcceptProp(name = "BASE_HTTPDNS_WAIT_MS", defaultValue = "1000")
    public static int httpDnsWaitMs;
    @AcceptProp(name = "BASE_HTTPDNS_LOG_PERCENT", defaultValue = "10")
    public static int httpDnsLogPercent;
    // 设置httpdns是否开启
    public static void setHttpDnsEnabled(boolean enabled){
        // The flag is read inside the OkHttp customizer, so this call only affects clients built
        // after it.
        httpDnsEnabled=enabled;
    }
    @AcceptProp(name = "ENABLE_RECOVERY_MODEL", defaultValue = "false")
    public static boolean recoveryModelEnabled;

    @AcceptProp(name = "JS_REQUEST_PERMISSION", defaultValue = "false")
    public static boolean jsRequestPermission;

    @SyncInit
    public static void init(final Application application) {

        // Logs four of the flags before any setup, so the values in effect are recorded even if a
        // later step throws.
        Logger.info("OnApplicationCreate",
                String.format(
                        "SdkInitHelper: TRAFFIC_CONTROL=%s CLIENT_AUTHENTICATION=%s LOG=%s UELOG=%s",
                        trafficControlEnabled, clientAuthenticationEnabled, logStrategy,
                        ueLogJsEnabled));

        // Init ApplicationUtil first.
        ApplicationUtil.init(application);

        // The application context is captured here for HttpDns.init inside the customizer and for
        // UELogHelper.init.
        final Context context = application.getApplicationContext();
        // Init AppStateUtil.
        AppStateUtil.register(application);

        application.registerActivityLifecycleCallbacks(ActivityLifecycleProvider.getLifecycleCallbacks());
        SharedPreferencesUtil.initialize(application);

        // 安装地址第一次初始化信息
        PerfTrace.postToBackground(new Runnable() {
            @Override
            public void run() {
                // The return value is ignored; the call is made only for its effect inside
                // FirstLaunch.
                FirstLaunch.isFirstInit();
            }
        }, "AppFirstLaunchRecorder");

        if (trafficControlEnabled) {
            TrafficControlInterceptor.install();
        }

        // Customize OkHttp
        OkHttpClientProvider.setCustomizer(new OkHttpClientCustomizer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                // Everything inside replace reads the static flags when replace is called, not
                // when setCustomizer runs.
                EvsafenDnsResolver evsafenDnsResolver = null;
                if (clientAuthenticationEnabled) {
                    // The lazy factory starts from the SSL factory of the provider's current
                    // client and is handed a Callable instead of SslHelper's factory itself, so
                    // SslHelper.getSocketFactory is not called here.
                    final LazySSLSocketFactory socketFactory =
                            new LazySSLSocketFactory(OkHttpClientProvider.getClient().sslSocketFactory(),
                                    new Callable<SSLSocketFactory>() {
                                        @Override
                                        public SSLSocketFactory call() throws Exception {
                                            return SslHelper.getSocketFactory();
                                        }
                                    });

                    builder.sslSocketFactory(socketFactory, SslHelper.getTrustManager());

                    // 提前创建SSL代理
                    PerfTrace.postToShadow(new Runnable() {
                        @Override
                        public void run() {
                            PerfTrace.postToBackground(new Runnable() {
                                @Override
                                public void run() {
                                    socketFactory.preCreateDelegate();
                                }
                            }, "PreviewSSL");
                        }
                    }, "SSLOrder");
                }
                if (networkWmonitorLogEnabled) {
                    // Added before WsHeaderInterceptor, so it comes first in the interceptor chain
                    // this customizer builds.
                    builder.addInterceptor(new RequestDurationInterceptor());
                }
                if (httpDnsEnabled) {
                    /**
                     * 插入httpDNS
                     */

                    HttpDns.init(context, httpDnsWaitMs);
                    // Kept in a local so the detail event listener below gets the same resolver
                    // instance; when HttpDNS is off that listener receives null.
                    evsafenDnsResolver = new EvsafenDnsResolver();
                    builder.dns(evsafenDnsResolver);

                }

                if (networkDetailLogEnabled) {
                    builder.eventListener(new OkHttpEventListener(evsafenDnsResolver));
                }

                // Always added, as the last interceptor this customizer adds.
                builder.addInterceptor(new WsHeaderInterceptor());
                return builder.build();
            }
        });

        // Only "Shop" and "Default" are accepted. Any other text throws IllegalStateException and
        // stops init before UELog starts, and a null value throws NullPointerException from the
        // switch.
        switch (logStrategy) {
            case "Shop":
                Logger.setPrinter(new ShopLogger());
                break;
            case "Default":
                break;

            default:
                throw new IllegalStateException(String.format("接收到错误的UELog配置 %s，请确认\"BASE_UELOG_STRATEGY\"是否配置正确", logStrategy));
        }

        UELogHelper.init(context, ueLogJsEnabled, ueLogSendInterval,
                GlobalEnv.isProduct() ? ueLogRemoteUrl : "http://ms.test.example/stat/app/log/v2");

        // Adds the session id and Wi-Fi BSSID to the records this collector fills; on a
        // JSONException the trace is printed and the record keeps whatever was put before the
        // failure.
        UELogHelper.addCollector(new UELogHelper.LogCollector() {
            @Override
            public void collect(JSONObject kv) {
                try {
                    kv.put("session", SessionIdHolder.getInstance().getSessionId());
                    kv.put("bssid", NetworkInfoManager.getInstance().getBssid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        UelogCompatHelper.setBaseLogCr(logCrType, logCrDirSize);

        if (recoveryModelEnabled) {
            RecoveryModelManager.getInstance().startResetTimer();
            UELogHelper.addCollector(new UELogHelper.LogCollector() {
                // Counts down only while the "gid" environment value is non-empty. recovery_code
                // is added to every collected record until a gid exists, then to 31 more as
                // remaining goes 30, 29 … 0, -1, after which the key is no longer added.
                int remaining = 30;

                @Override
                public void collect(JSONObject kv) {
                    if (remaining >= 0) {
                        if (!TextUtils.isEmpty(GlobalEnv.getEnvironment("gid"))) {
                            --remaining;
                        }

                        try {
                            kv.put("recovery_code", RecoveryModelManager.getInstance().getRecoveryCode());
                        } catch (Exception e) {
                            Logger.error(TAG, ThrowableStringifier.stringify(e));
                        }
                    }
                }
            });
        }

        // Both the property flag and storageMonitorReady must be true; the monitor is then started
        // on a background thread.
        if (storageMonitorEnabled && storageMonitorReady) {
            PerfTrace.postToBackground(new Runnable() {
                @Override
                public void run() {
                    StorageMonitor.getInstance().startMonitoring();
                }
            }, "StorageMonitorManager");
        }

        //注册网络变化监听
        NetBroadcastReceiver.register(new NetBroadcastReceiver.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(String networkType) {
                // Refreshes cached network details on every change; DNS, subnet mask and gateway
                // are refreshed only on API 21 (LOLLIPOP) and above.
                NetworkInfoManager.getInstance().refresh(NetworkEnum.IP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    NetworkInfoManager.getInstance().refresh(NetworkEnum.DNS);
                    NetworkInfoManager.getInstance().refresh(NetworkEnum.SubnetMask);
                    NetworkInfoManager.getInstance().refresh(NetworkEnum.GateWay);
                }
                NetworkInfoManager.getInstance().refresh(NetworkEnum.NetType);
                NetworkInfoManager.getInstance().refresh(NetworkEnum.SSID);
                NetworkInfoManager.getInstance().refresh(NetworkEnum.BSSID);
                NetworkInfoManager.getInstance().refresh(NetworkEnum.RSSI);
            }
        });

        // 继承Activity的页面记录器在application里注册
        PageRecorder2.getInstance().registerLifecycle(application);
    }

    /**
     * Read once inside init, so it must be set to false before init runs to skip the monitor;
     * changing it afterwards does not stop a monitor already started.
     */
    public static boolean storageMonitorReady = true;
}
