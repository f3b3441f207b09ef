/*
 * Sends Logger calls to android.util.Log and report calls to LogDog, with each log level switched
 * on or off by the static ENABLE_* flags. Creating an instance starts a timer that runs at once
 * and then every minute. Each run reloads the flags from the JSON config file if it exists,
 * otherwise from the pipe-separated logCfg file, and restores the defaults when neither file
 * exists. The flags are static, so all instances and every timer thread share one set of values.
 */
package com.evsafen.sdk.utils;

import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.alarm.AlarmOPSSender;
import com.evsafen.sdk.core.StackTraceFormatter;
import com.evsafen.sdk.tool.LogDog;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopLogger implements Logger.LogBackend {
    public static final String shopTag = "Shop";
    public static String defaultTag = "LogShopIml";
    /**
     * True when GlobalEnv reports a non-product environment; set once in the constructor.
     */
    public final boolean debugBuild;
    /**
     * Holds the trimmed text of the last logCfg file that was read. It is left unchanged when the
     * file is missing.
     */
    public static String logCfgContent = "";
    /**
     * These starting values are the same ones applyLogCfgFile restores when its file is absent.
     * Only V, D, I, W and E gate output in this class.
     */
    public static boolean ENABLE_V = false;
    public static boolean ENABLE_D = false;
    public static boolean ENABLE_E = true;
    public static boolean ENABLE_I = true;
    public static boolean ENABLE_W = false;
    public static boolean ENABLE_U = true;
    public static boolean ENABLE_J = true;
    public static boolean ENABLE_S = true;
    public static String ENABLE_MOCK_NET = "";

    /**
     * Only the JSON config can change this flag; the logCfg file and the default reset never touch
     * it.
     */
    public static boolean ENABLE_DEBUG_UELOG = true;

    public ShopLogger() {
        debugBuild = !GlobalEnv.isProduct();
        // 每分钟重新读取一次日志配置
        new Timer("checkLogCfg").schedule(new TimerTask() {

            @Override
            public void run() {
                // The JSON file takes precedence. While it exists, logCfg is never read, so values
                // set earlier from logCfg remain in effect.
                File wconfig_filter = new File("/sdcard/wconfig_global.json");
                if (wconfig_filter.exists()){
                    applyWconfigFile(wconfig_filter);
                }else{
                    applyLogCfgFile();
                }
            }

        }, 0, 1 * 60 * 1000);
    }

    public void applyWconfigFile(File wconfig_filter){
        // The whole file is parsed as one JSON object, and both "LogCfg" and "AlarmOPS" are
        // optional sections.
        String cmd = LogDog.readFileText(wconfig_filter);
        try {
            JSONObject jsonObject = new JSONObject(cmd);
            if (jsonObject.has("LogCfg")) {
                JSONObject logCfg = jsonObject.getJSONObject("LogCfg");
                Iterator iterator = logCfg.keys();
                Log.i("LOG","checkWconfig: "+logCfg.toString());
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // Boolean.valueOf returns true only for the text "true", in any letter case.
                    // Any other value, such as "1" or "yes", turns the level off.
                    String value = logCfg.getString(key);
                    switch (key) {
                        case "ENABLE_U":
                            ENABLE_U = Boolean.valueOf(value);
                            break;

                        case "ENABLE_J":
                            ENABLE_J = Boolean.valueOf(value);
                            break;

                        case "ENABLE_V":
                            ENABLE_V = Boolean.valueOf(value);
                            break;

                        case "ENABLE_D":
                            ENABLE_D = Boolean.valueOf(value);
                            break;

                        case "ENABLE_I":
                            ENABLE_I = Boolean.valueOf(value);
                            break;

                        case "ENABLE_W":
                            ENABLE_W = Boolean.valueOf(value);
                            break;

                        case "ENABLE_E":
                            ENABLE_E = Boolean.valueOf(value);
                            break;

                        case "ENABLE_S":
                            ENABLE_S = Boolean.valueOf(value);
                            break;
                        case "ENABLE_DEBUG_UELOG":
                            ENABLE_DEBUG_UELOG = Boolean.valueOf(value);
                            break;
                        case "ENABLE_MOCK_NET":
                            ENABLE_MOCK_NET = String.valueOf(value);
                            break;
                        // Unknown keys are ignored, and keys that are not listed keep their
                        // current values.
                        default:
                            break;
                    }
                }
            }
            if (jsonObject.has("AlarmOPS")) {
                JSONObject alarmOps = jsonObject.getJSONObject("AlarmOPS");
                Log.i("LOG","checkWconfig-AlarmOPS: "+alarmOps.toString());
                if(alarmOps.has("alarm_send_period")){
                    long alarm_send_period =alarmOps.getLong("alarm_send_period");
                    // A negative period is ignored; zero and larger values are passed on.
                    if(alarm_send_period>=0)
                        AlarmOPSSender.getInstance().setFlushInterval(alarm_send_period);
                }
            }
        }catch (Exception e){
            // Any parse or type error lands here. Flags assigned before the failing key keep their
            // new values.
            e.printStackTrace();
        }
    }

    public void applyLogCfgFile(){
        File logCfg = new File("/sdcard/logCfg");
        // Collects key=value pairs. For example, "ENABLE_D=true|ENABLE_W=false" yields
        // {ENABLE_D=true, ENABLE_W=false}, and a later duplicate key overwrites an earlier one.
        Map<String, String> cfg = new HashMap<>(7);
        if (logCfg.exists()) {
            logCfgContent = LogDog.readFileText(logCfg).trim();
            // An empty file changes no flags but still logs the empty map.
            if (logCfgContent.length() > 0) {
                String[] cfg2 = logCfgContent.split("\\|");
                for (int i = 0; i < cfg2.length; i++) {
                    String str = cfg2[i];
                    if (str.contains("=")) {
                        // The limit -1 keeps a trailing empty part, so "ENABLE_MOCK_NET=" gives an
                        // empty value instead of a single-element array. In "a=b=c" only "b" is
                        // kept as the value.
                        String[] keyValue = str.split("=", -1);
                        cfg.put(keyValue[0], keyValue[1]);
                    }
                }
                if (cfg.containsKey("ENABLE_V")) {
                    ENABLE_V = Boolean.valueOf(cfg.get("ENABLE_V"));
                }
                if (cfg.containsKey("ENABLE_D")) {
                    ENABLE_D = Boolean.valueOf(cfg.get("ENABLE_D"));
                }
                if (cfg.containsKey("ENABLE_I")) {
                    ENABLE_I = Boolean.valueOf(cfg.get("ENABLE_I"));
                }
                if (cfg.containsKey("ENABLE_W")) {
                    ENABLE_W = Boolean.valueOf(cfg.get("ENABLE_W"));
                }
                if (cfg.containsKey("ENABLE_E")) {
                    ENABLE_E = Boolean.valueOf(cfg.get("ENABLE_E"));
                }
                if (cfg.containsKey("ENABLE_U")) {
                    ENABLE_U = Boolean.valueOf(cfg.get("ENABLE_U"));
                }
                if (cfg.containsKey("ENABLE_J")) {
                    ENABLE_J = Boolean.valueOf(cfg.get("ENABLE_J"));
                }
                if (cfg.containsKey("ENABLE_S")) {
                    ENABLE_S = Boolean.valueOf(cfg.get("ENABLE_S"));
                }
                if (cfg.containsKey("ENABLE_MOCK_NET")) {
                    ENABLE_MOCK_NET = cfg.get("ENABLE_MOCK_NET");
                }
            }
            String logMsg = "static initializer:" + cfg.toString();
            // Written straight through Log.e, so it appears even when ENABLE_E is false.
            Log.e("cfgLog", logMsg);
        } else {
            // No file means a full reset to the defaults, including ENABLE_MOCK_NET.
            // ENABLE_DEBUG_UELOG is not part of this reset.
            ENABLE_V = false;
            ENABLE_D = false;
            ENABLE_E = true;
            ENABLE_I = true;
            ENABLE_W = false;
            ENABLE_U = true;
            ENABLE_J = true;
            ENABLE_S = true;
            ENABLE_MOCK_NET = "";
            String logMsg = "logCfg not exists,ENABLE_E:" + ENABLE_E;
            Log.e("cfgLog", logMsg);
        }
    }

    // 等级：debug
    @Override
    public void debug(String tag, String msg) {
        // Each level method reads its flag on every call, so a timer reload takes effect on the
        // next call.
        if (ENABLE_D) {
            Log.d(tag, msg);
        }
    }

    // 等级：debug
    @Override
    public void debug(String tag, String msg, Throwable tr) {
        if (ENABLE_D) {
            Log.d(tag, msg, tr);
        }
    }

    // 等级：verbose
    @Override
    public void verbose(String tag, String msg) {
        if (ENABLE_V) {
            Log.v(tag, msg);
        }
    }

    // 等级：verbose
    @Override
    public void verbose(String tag, String msg, Throwable tr) {
        if (ENABLE_V) {
            Log.v(tag, msg, tr);
        }
    }

    // 等级：info
    @Override
    public void info(String tag, String msg) {
        if (ENABLE_I) {
            Log.i(tag, msg);
        }
    }

    // 等级：info
    @Override
    public void info(String tag, String msg, Throwable tr) {
        if (ENABLE_I) {
            Log.i(tag, msg, tr);
        }
    }

    // 等级：warn
    @Override
    public void warn(String tag, String msg) {
        if (ENABLE_W) {
            Log.w(tag, msg);
        }
    }

    // 等级：warn
    @Override
    public void warn(String tag, String msg, Throwable tr) {
        if (ENABLE_W) {
            Log.w(tag, msg, tr);
        }
    }

    // 等级：error
    @Override
    public void error(String tag, String msg) {
        if (ENABLE_E) {
            Log.e(tag, msg);
        }
    }

    // 等级：error
    @Override
    public void error(String tag, String msg, Throwable tr) {
        if (ENABLE_E) {
            Log.e(tag, msg, tr);
        }
    }

    // 自定义日志等级打印日志
    @Override
    public void println(int priority, String tag, String message) {
        // Gated by ENABLE_E whatever the priority, so a verbose-priority message still prints
        // while ENABLE_V is false.
        if (ENABLE_E) {
            Log.println(priority, tag, message);
        }
    }

    // 写日志logDog
    @Override
    public void reportError(String tag, String msg) {
        // Report methods have no flag check and always forward to LogDog.
        LogDog.recordUeLog( tag,msg);
    }

    // 写日志logDog
    @Override
    public void reportError(String tag, String msg,Throwable throwable) {
        // The tag, message and formatted stack trace form one record.
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("tag",tag);
            jsonObject.put("msg",msg);
            jsonObject.put("throwInfo", StackTraceFormatter.getStackTraceString(throwable));
        } catch (JSONException e) {
           // On failure the partly filled object is still recorded below.
           error(defaultTag,StackTraceFormatter.getStackTraceString(e));
        }
        LogDog.recordUeJson( jsonObject);
    }

    // 写json日志logDog
    @Override
    public void reportJson(JSONObject json) {
        // The caller's object is passed on as is, without copying.
        LogDog.recordUeJson( json);
    }

    // 写native日志logDog
    @Override
    public void reportMessage(String nativeLog) {
        JSONObject json = new JSONObject();
        try {
            // Native text is wrapped under a fixed key pair so it can be told apart from other UE
            // JSON records.
            json.put("native_key", "rnx_msg");
            json.put("native_value", nativeLog);
        } catch (JSONException e) {
            error(defaultTag,StackTraceFormatter.getStackTraceString(e));
        }
        LogDog.recordUeJson( json);
    }
}
