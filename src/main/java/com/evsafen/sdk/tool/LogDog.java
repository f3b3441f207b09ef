/*
 * Buffers log records from any thread in one process-wide queue and drains them on a single
 * background thread that routes each record by its type code. The static record methods format the
 * message and then, under a shared lock, apply an admission throttle before putting a LogEntry on
 * the queue. The consumer thread, started by the private constructor, takes entries one at a time
 * and hands them to dispatch. dispatch saves "u" and "j" entries through UELogHelper only when the
 * entry's network bits match the current network, and writes level entries to Logger. The send*
 * methods skip the queue and post mail, SMS or group-message runnables to the main thread.
 */
package com.evsafen.sdk.tool;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.core.FileUtils;
import com.evsafen.sdk.core.JsonUtils;
import com.evsafen.sdk.utils.NetworkUtils;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ShopLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

/**
 * LogDog 用来记录各类日志
 */
public class LogDog {
    /**
     * Runs the runnables posted by the send* methods on the main thread, so callers return before
     * any message is sent.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 存放Log的队列
     */
    public LinkedBlockingQueue<LogEntry> queue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);
    /**
     * 单例
     */
    private static LogDog instance = new LogDog();
    /**
     * 日期转换
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    /**
     * 锁
     */
    private static final byte[] lock = new byte[0];
    /**
     * 当前是否允许插入队列
     */
    private static Boolean canEnqueue = true;
    /**
     * 队列大小
     */
    private static int MAX_QUEUE_SIZE = 20000;

    /**
     * Scratch buffer for the per-entry Logger tag built in dispatch. It is cleared before each use
     * and reused rather than reallocated.
     */
    StringBuilder logBuilder;
    /**
     * Chosen once at class initialization: the production base when GlobalEnv.isProduct() is true,
     * otherwise the beta base, followed by a path suffix. The three URLs below follow the same
     * rule, each with its own suffix.
     */
    final public static String MAIL_URL = (GlobalEnv.isProduct() ? "https://ms.shop-prod.example/native" : "http://ms.shop-beta.example/native") + "/apprelease/shop/pos/app/logs/sendMail";
    final public static String SMS_URL = (GlobalEnv.isProduct() ? "https://ms.shop-prod.example/native" : "http://ms.shop-beta.example/native") + "/apprelease/shop/pos/app/logs/sendSMS";
    final public static String P2P_URL = (GlobalEnv.isProduct() ? "https://ms.shop-prod.example/native" : "http://ms.shop-beta.example/native") + "/apprelease/shop/pos/app/logs/sendBTalkP2P";
    final public static String GROUP_URL = (GlobalEnv.isProduct() ? "https://ms.shop-prod.example/native" : "http://ms.shop-beta.example/native") + "/apprelease/shop/pos/app/logs/sendBTalkGroup";

    private static final String TAG = "LogDog";

    /**
     * Set when the singleton is constructed, so it is unset only before instance is created. It is
     * prepended to message content in buildMailBody.
     */
    static String udidPrefix;

    /**
     * 单例 初始化
     */
    private LogDog() {
        //启动消费队列的线程
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The loop ends only when interrupted. take() blocks while the queue is empty, so
                // the thread waits instead of spinning.
                while (true) {
                    try {
                        LogEntry log = queue.take();
                        // An entry taken before UELogHelper is initialized is dropped, not put
                        // back. On that path the throttle is also not re-opened.
                        if (UELogHelper.isInitialized()) {
                            dispatch(log);
                            // Admission re-opens only once the backlog has drained to 1000 or
                            // fewer. With the 20000 cap in the record methods this gives
                            // hysteresis: once the queue reaches 20000, record calls are dropped
                            // until the consumer brings it down to 1000, so the flag does not flip
                            // back and forth at the cap.
                            synchronized (lock) {
                                if (!canEnqueue && LogDog.getInstance().queue.size() <= 1000) {
                                    canEnqueue = true;
                                    Logger.error(TAG,"Current queue size is " + LogDog.getInstance().queue.size());
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Interruption is the only way out of the loop. After it, nothing in this
                        // class takes from the queue.
                        break;
                    }
                }

            }
        }.start();
        // The consumer thread is already running here, so dispatch can run before this line.
        // dispatch creates the buffer itself if it is still null.
        if (logBuilder == null) {
            logBuilder = new StringBuilder();
        }

        udidPrefix = GlobalEnv.isProduct() ? "[线上环境]-udid=" : "[beta环境]-udid=";
    }

    /**
     * 获取实例对象
     *
     * @return
     */
    public static LogDog getInstance() {
        // Returns the instance created during static initialization. The first use of the class
        // builds it and starts the consumer thread.
        return instance;
    }

    /**
     * 记录用户行为日志
     *
     * @param tag
     * @param message
     */
    public static void recordUeLog(String tag, String message) {
        // The message is formatted and echoed to Logger even when ENABLE_U is off. Only queuing
        // depends on the flag.
        message = LogFormatter.getInstance().format(tag,message);
        Logger.info("uelog " + tag, message);
        if (ShopLogger.ENABLE_U) {
            // Admission check shared by every record method. The entry is dropped when the
            // throttle is closed or the queue already holds MAX_QUEUE_SIZE (20000) entries. The
            // error line is written only on the switch from open to closed, so a flood logs once
            // rather than once per dropped entry.
            synchronized (lock) {
                if (!canEnqueue || LogDog.getInstance().queue.size() >= MAX_QUEUE_SIZE) {
                    if (canEnqueue) {
                        Logger.error(TAG,"Current queue size is " + LogDog.getInstance().queue.size());
                        canEnqueue = false;
                    }
                    return;
                }

            }
            try {
                // With capacity Integer.MAX_VALUE, put effectively never waits for space. The
                // entry carries the default flags (Wi-Fi and Ethernet).
                LogDog.getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "u", tag, message));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 记录用户行为日志,可指定记录和上报
     *
     * @param tag
     * @param message
     * @param flags
     */
    public static void recordUeLogWithFlags(String tag, String message, int flags) {
        message = LogFormatter.getInstance().format(tag,message);
        Logger.info("uelog " + tag, message);
        if (ShopLogger.ENABLE_U) {
            synchronized (lock) {
                if (!canEnqueue || LogDog.getInstance().queue.size() >= MAX_QUEUE_SIZE) {
                    if (canEnqueue) {
                        Logger.error(TAG,"Current queue size is " + LogDog.getInstance().queue.size());
                        canEnqueue = false;
                    }
                    return;
                }

            }
            try {
                // Extra flags are ORed onto the defaults. For example, flags 4 gives 3|4 = 7, so
                // dispatch also saves the entry on networks other than Wi-Fi and Ethernet.
                LogDog.getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "u", tag, message, flags));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 记录uelog json埋点
     *
     * @param json
     */
    public static void recordWmonitorJson(JSONObject json) {
        // Echoes the formatted JSON text but queues the original JSONObject, which dispatch saves
        // as it is, without nesting it under a key.
        Logger.info("uelog wmonitor", LogFormatter.getInstance().format("wmonitor",json.toString()));
        if (ShopLogger.ENABLE_J) {
            synchronized (lock) {
                if (!canEnqueue || LogDog.getInstance().queue.size() >= MAX_QUEUE_SIZE) {
                    if (canEnqueue) {
                        Logger.error(TAG,"Current queue size is " + LogDog.getInstance().queue.size());
                        canEnqueue = false;
                    }
                    return;
                }

            }
            try {
                // The JSON constructor leaves tag and message null and gives the entry the default
                // flags.
                LogDog.getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "j", json));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 记录uelog json埋点
     * @param key
     * @param message
     */
    public static void recordWmonitorLog(String key , String message){
        // The text is formatted with the fixed tag "wmonitor", while key is kept as the entry tag.
        // dispatch parses the message as a JSON object and nests it under that key.
        message = LogFormatter.getInstance().format("wmonitor",message);
        Logger.info("uelog " + key, message);
        if (ShopLogger.ENABLE_J) {
            synchronized (lock) {
                if (!canEnqueue || LogDog.getInstance().queue.size() >= MAX_QUEUE_SIZE) {
                    if (canEnqueue) {
                        Logger.error(TAG,"Current queue size is " + LogDog.getInstance().queue.size());
                        canEnqueue = false;
                    }
                    return;
                }

            }
            try {
                // Type "j" with text rather than a JSONObject, so dispatch takes its
                // parse-and-nest path.
                LogDog.getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "j",key,message));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 记录uelog json埋点，可指定记录和上报
     * @param key
     * @param message
     * @param flags
     */

    public static void recordWmonitorLogWithFlags(String key,String message,int flags){
        // Same as recordWmonitorLog, except the given flags are ORed onto the default network
        // bits.
        message = LogFormatter.getInstance().format("wmonitor",message);
        Logger.info("uelog " + key, message);
        if (ShopLogger.ENABLE_J) {
            synchronized (lock) {
                if (!canEnqueue || LogDog.getInstance().queue.size() >= MAX_QUEUE_SIZE) {
                    if (canEnqueue) {
                        Logger.error(TAG,"Current queue size is " + LogDog.getInstance().queue.size());
                        canEnqueue = false;
                    }
                    return;
                }

            }
            try {
                LogDog.getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "j", key, message, flags));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 记录debug 日志
     *
     * @param tag
     * @param message
     */
    public static void debug(String tag, String message) {
        // Unlike the user-behavior methods, nothing is echoed to Logger here. Level entries reach
        // Logger only when the consumer dispatches them, with a tag built from package, queue time
        // and tag.
        if (ShopLogger.ENABLE_D) {
            message = LogFormatter.getInstance().format(tag,message);
            synchronized (lock) {
                if (!canEnqueue || LogDog.getInstance().queue.size() >= MAX_QUEUE_SIZE) {
                    if (canEnqueue) {
                        Logger.error(TAG,"Current queue size is " + LogDog.getInstance().queue.size());
                        canEnqueue = false;
                    }
                    return;
                }

            }
            try {
                // Type "d" makes dispatch write this entry through Logger.debug.
                LogDog.getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "d", tag, message));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 记录verbose 日志
     *
     * @param tag
     * @param message
     */
    public static void verbose(String tag, String message) {
        // Same path as debug, gated by ENABLE_V; type "v" goes to Logger.verbose.
        if (ShopLogger.ENABLE_V) {
            message = LogFormatter.getInstance().format(tag,message);
            synchronized (lock) {
                if (!canEnqueue || LogDog.getInstance().queue.size() >= MAX_QUEUE_SIZE) {
                    if (canEnqueue) {
                        Logger.error(TAG,"Current queue size is " + LogDog.getInstance().queue.size());
                        canEnqueue = false;
                    }
                    return;
                }

            }
            try {
                LogDog.getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "v", tag, message));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 记录info 日志
     *
     * @param tag
     * @param message
     */
    public static void info(String tag, String message) {
        // Same path as debug, gated by ENABLE_I; type "i" goes to Logger.info.
        if (ShopLogger.ENABLE_I) {
            message = LogFormatter.getInstance().format(tag,message);
            synchronized (lock) {
                if (!canEnqueue || LogDog.getInstance().queue.size() >= MAX_QUEUE_SIZE) {
                    if (canEnqueue) {
                        Logger.error(TAG,"Current queue size is " + LogDog.getInstance().queue.size());
                        canEnqueue = false;
                    }
                    return;
                }
            }
            try {
                LogDog.getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "i", tag, message));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 记录warn 日志
     *
     * @param tag
     * @param message
     */
    public static void warn(String tag, String message) {
        // Same path as debug, gated by ENABLE_W; type "w" goes to Logger.warn.
        if (ShopLogger.ENABLE_W) {
            message = LogFormatter.getInstance().format(tag,message);
            synchronized (lock) {
                if (!canEnqueue || LogDog.getInstance().queue.size() >= MAX_QUEUE_SIZE) {
                    if (canEnqueue) {
                        Logger.error(TAG,"Current queue size is " + LogDog.getInstance().queue.size());
                        canEnqueue = false;
                    }
                    return;
                }

            }

            try {
                LogDog.getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "w", tag, message));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 记录error 日志
     *
     * @param tag
     * @param message
     */
    public static void error(String tag, String message) {
        // Same path as debug, gated by ENABLE_E; type "e" goes to Logger.error.
        if (ShopLogger.ENABLE_E) {
            message = LogFormatter.getInstance().format(tag,message);

            synchronized (lock) {
                if (!canEnqueue || LogDog.getInstance().queue.size() >= MAX_QUEUE_SIZE) {
                    if (canEnqueue) {
                        Logger.error(TAG,"Current queue size is " + LogDog.getInstance().queue.size());
                        canEnqueue = false;
                    }
                    return;
                }
            }

            try {
                LogDog.getInstance().queue.put(new LogEntry(System.currentTimeMillis(), "e", tag, message));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 记录error 日志
     *
     * @param tag
     * @param message
     */
    public static void sendErrorMail(String tag, String message, String[] m) {
        // Skips the queue; the mail is sent from a runnable on the main thread. m must be
        // non-null. Its entries are joined with commas: {"a","b"} becomes "a,b", and an empty
        // array gives an empty recipient string.
        if (ShopLogger.ENABLE_E) {
            message = LogFormatter.getInstance().format(tag,message);
            // Reads the package name from UELogHelper's registry context, so that context must
            // already be set when this is called.
            Logger.error(tag + " pkg:" + UELogHelper.registry.context.getPackageName(), message);
            StringBuilder sb = new StringBuilder();
            for (String s : m) {
                sb.append(s + ",");
            }
            // Removes the trailing comma left by the loop. The length check stops an empty array
            // from deleting at index -1.
            if (sb.length() > 0) {
                sb = sb.delete(sb.length() - 1, sb.length());
            }
            Logger.error(TAG,"m: " + sb.toString());
            //异步
            mainHandler.post(new SendMailRunnable(tag, message, sb.toString()));
        }
    }

    /**
     * @param tag
     * @param message
     */
    public static void sendErrorMailDefault(String tag, String message) {
        if (ShopLogger.ENABLE_E) {
            message = LogFormatter.getInstance().format(tag,message);
            // A fixed single recipient; the join below leaves it unchanged.
            String[] m = {"shop-errorlog@alerts.example"};
            StringBuilder sb = new StringBuilder();
            for (String s : m) {
                sb.append(s + ",");
            }
            if (sb.length() > 0) {
                sb = sb.delete(sb.length() - 1, sb.length());
            }
            //异步
            mainHandler.post(new SendMailRunnable(tag, message, sb.toString()));
        }
    }

    public static void sendAlertMessage(String tag, String message) {
        if (ShopLogger.ENABLE_E) {
            message = LogFormatter.getInstance().format(tag,message);
            Logger.error(tag + " pkg:" + UELogHelper.registry.context.getPackageName(), message);
            // The SMS parameters are built now, on the caller's thread. Only the send itself runs
            // on the main thread.
            mainHandler.post(new SendSMSRunnable(buildParams("LodDog报警: TAG: " + tag + " msg: " + message)));
        }
    }

    /**
     * 发送消息至群
     *
     * @param tag
     * @param message
     * @param isP2p   是否点对点   否 则 群
     */
    public static void sendGroupAlert(String tag, String message, boolean isP2p, String[] recevers) {
        if (ShopLogger.ENABLE_E) {
            message = LogFormatter.getInstance().format(tag,message);
            Logger.error(tag + " pkg:" + UELogHelper.registry.context.getPackageName(), message);
            // With no local IP address, the alert is stored as a user-behavior log under tag
            // "LogDog" instead of being sent. recordUeLog formats the already formatted message a
            // second time.
            if (TextUtils.isEmpty(NetworkUtils.getLocalIpAddress(true))) {
                recordUeLog("LogDog", message);
            } else {
                // An empty receiver list only queues an error entry; the message is still posted.
                if (recevers.length <= 0) {
                    error(tag, "recever size is" + recevers.length);
                }
                mainHandler.post(new SendFengRunnable(isP2p, buildMailBody(message, recevers)));
            }
        }
    }

    /**
     * 记录日志条目
     *
     * @param entry
     */
    public static void enqueue(LogEntry entry) {
        // The message first goes through info, which is subject to ENABLE_I and the throttle. The
        // entry itself is put straight on the queue when ENABLE_S is on, without the admission
        // check.
        info(TAG,entry.getMessage());
        if (ShopLogger.ENABLE_S) {
            try {
                LogDog.getInstance().queue.put(entry);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 构建消息体
     *
     * @param message
     * @param m
     * @return
     */
    public static String buildMailBody(String message, String[] m) {
        // Serializes recipients, content and separator through the shared JSON mapper. For
        // example, recipients {"a"} and message "boom" give content equal to udidPrefix followed
        // by " boom". Any failure, including a null m, is caught and yields an empty string.
        MailRequest m1 = new MailRequest();
        try {
            for (String s : m) {
                m1.recipients.add(s);
            }
            m1.content = udidPrefix + " " + message;
            m1.separator = " ";
            return JsonUtils.getMapper().writeValueAsString(m1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    //------------------------------------------------------ 内部类 --------------------------------------------------------------

    static class MailRequest {
        /**
         * 接收人
         */
        public List<String> recipients = new ArrayList<>();

        /**
         * 消息内容
         */
        public String content;
        /**
         * buildMailBody always sets this to a single space.
         */
        public String separator;

    }

    //--------------------------------------------------------------- 静态方法 -------------------------------------------------------

    /**
     * 将文件变成文本内容
     *
     * @param file
     * @return
     */
    public static String readFileText(File file) {
        // Returns "" for a null file, empty contents, a missing file or a read error. Only
        // non-empty text is returned as read.
        if (file == null) {
            return "";
        }
        BufferedSource buffer = null;
        try {
            buffer = Okio.buffer(Okio.source(file));
            String message = buffer.readUtf8();
            if (!TextUtils.isEmpty(message)) {
                return message;
            }
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "file not found", e);
        } catch (IOException e) {
            Logger.error(TAG, "exception", e);
        } finally {
            // Runs on every path, so the source is closed whether or not reading succeeded.
            FileUtils.closeQuietly(buffer);
        }
        return "";
    }

    /**
     * 构造参数
     *
     * @param message
     * @return
     */
    public static HashMap buildParams(String message) {
        HashMap params = new HashMap();
        try {
            // Uses a fixed fallback pid when GlobalEnv has none.
            params.put("pid", GlobalEnv.getPid() == null ? "80026" : GlobalEnv.getPid());
            JSONObject common = new JSONObject();
            // Each registered collector adds its fields to common. The collectors list is locked
            // so it cannot change during the pass. Only udid is read from the result.
            synchronized (UELogHelper.registry.collectors) {
                for (UELogHelper.LogCollector collector : UELogHelper.registry.collectors) {
                    collector.collect(common);
                }
            }
            // getString throws when no collector supplied udid. The Throwable catch then returns
            // the map with only pid filled in.
            params.put("udid", common.getString("udid") + "");
            params.put("vid", GlobalEnv.getVid());
            // Formatted with the shared yyyy-MM-dd HH:mm:ss.SSS formatter in the default time
            // zone.
            params.put("sendTime", dateFormat.format(new Date(System.currentTimeMillis())) + "");
            params.put("content", message);

        } catch (Throwable e) {
            Logger.error(TAG, "Error while LogDog crash info", e);
        }
        return params;
    }

    //----------------------------------------------------- 成员函数 ---------------------------------------------


    /**
     * 分发日志
     *
     * @param entry
     */
    public void dispatch(LogEntry entry) {
        // Null entries are ignored.
        if (entry != null) {
            if (logBuilder == null) {
                logBuilder = new StringBuilder();
            }
            // Clears whatever the previous entry left in the shared buffer.
            logBuilder.setLength(0);
            switch (entry.getType()) {
                case "u":
                    //获取网络类型
                    String nw = NetworkUtils.getNetworkTypeName(UELogHelper.registry.context).toUpperCase();
                    //判断网络类型 是否能够 正常上传
                    int wifi = 1;
                    int eth = 2;
                    int others = 4;
                    int type = -1;
                    // The network name is upper-cased before matching. Any name other than
                    // ETHERNET or WIFI leaves type at -1, which selects the "others" branch.
                    switch (nw) {
                        case "ETHERNET":
                            type = 1;
                            break;
                        case "WIFI":
                            type = 0;
                            break;
                        default:
                            break;
                    }
                    // Saves only when the entry's flags include the bit for the current network: 1
                    // for Wi-Fi, 2 for Ethernet, 4 for anything else. With the default flags 3, an
                    // entry is saved on Wi-Fi or Ethernet and skipped otherwise. Entries from
                    // recordUeJson go to writeLog; all others go to saveKeyValue.
                    switch (type) {
                        case 0:
                            if ((entry.getFlags() & wifi) > 0) {
                                if (entry.jsonPayload != null) {
                                    UELogHelper.getInstance().writeLog(entry.jsonPayload);
                                } else {
                                    UELogHelper.getInstance().saveKeyValue(entry.getTag(), entry.getMessage());
                                }
                            }
                            break;
                        case 1:
                            if ((entry.getFlags() & eth) > 0) {
                                if (entry.jsonPayload != null) {
                                    UELogHelper.getInstance().writeLog(entry.jsonPayload);
                                } else {
                                    UELogHelper.getInstance().saveKeyValue(entry.getTag(), entry.getMessage());
                                }
                            }
                            break;
                        default:
                            if ((entry.getFlags() & others) > 0) {
                                if (entry.jsonPayload != null) {
                                    UELogHelper.getInstance().writeLog(entry.jsonPayload);
                                } else {
                                    UELogHelper.getInstance().saveKeyValue(entry.getTag(), entry.getMessage());
                                }
                            }
                            break;
                    }

                    logBuilder.append("pkg: " + UELogHelper.registry.context.getPackageName() + " dogTime: " + entry.getTime() + " \\ " + entry.getTag());
                    break;
                case "j":
                    JSONObject jsonObject = null;
                    // Entries from recordWmonitorLog carry text. It is parsed and nested under the
                    // tag, so tag "k" with message {"a":1} gives {"k":{"a":1}}. Entries from
                    // recordWmonitorJson already carry json and are used directly.
                    if (entry.json == null) {
                        try {
                            jsonObject = new JSONObject();
                            JSONObject js = new JSONObject(entry.getMessage());
                            jsonObject.put(entry.getTag(), js);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse failures are reported through saveRnxMessage together with the
                            // exception text.
                            UELogHelper.getInstance().saveRnxMessage("LogDog json解析异常" + e.getMessage());
                        }
                    } else {
                        jsonObject = entry.json;
                    }
                    nw = NetworkUtils.getNetworkTypeName(UELogHelper.registry.context).toUpperCase();
                    wifi = 1;
                    eth = 2;
                    others = 4;
                    // Same network-bit rule as the "u" branch, but matched directly on the network
                    // name.
                    switch (nw) {
                        case "WIFI":
                            if ((entry.getFlags() & wifi) > 0) {
                                if (jsonObject != null) {
                                    UELogHelper.getInstance().saveJson(jsonObject);
                                }
                            }
                            break;
                        case "ETHERNET":
                            if ((entry.getFlags() & eth) > 0) {
                                if (jsonObject != null) {
                                    UELogHelper.getInstance().saveJson(jsonObject);
                                }
                            }
                            break;
                        default:
                            if ((entry.getFlags() & others) > 0) {
                                if (jsonObject != null) {
                                    UELogHelper.getInstance().saveJson(jsonObject);
                                }
                            }
                            break;
                    }

                    logBuilder.append("pkg: " + UELogHelper.registry.context.getPackageName() + " dogTime: " + entry.getTime() + " \\ " + entry.getTag());

                    break;
                case "d":
                    // The Logger tag has the form "pkg: <package> dogTime: <millis> \ <tag>". The
                    // tag carries the source and the time the entry was created, and the message
                    // keeps its own text.
                    logBuilder.append("pkg: " + UELogHelper.registry.context.getPackageName() + " dogTime: " + entry.getTime() + " \\ " + entry.getTag());
                    Logger.debug(logBuilder.toString(), entry.getMessage());
                    break;
                case "e":
                    logBuilder.append("pkg: " + UELogHelper.registry.context.getPackageName() + " dogTime: " + entry.getTime() + " \\ " + entry.getTag());
                    Logger.error(logBuilder.toString(), entry.getMessage());
                    break;
                case "i":
                    logBuilder.append("pkg: " + UELogHelper.registry.context.getPackageName() + " dogTime: " + entry.getTime() + " \\ " + entry.getTag());
                    Logger.info(logBuilder.toString(), entry.getMessage());
                    break;
                case "v":
                    logBuilder.append("pkg: " + UELogHelper.registry.context.getPackageName() + " dogTime: " + entry.getTime() + " \\ " + entry.getTag());
                    Logger.verbose(logBuilder.toString() + entry.getTag(), entry.getMessage());
                    break;
                case "w":
                    logBuilder.append("pkg: " + UELogHelper.registry.context.getPackageName() + " dogTime: " + entry.getTime() + " \\ " + entry.getTag());
                    Logger.warn(logBuilder.toString(), entry.getMessage());
                    break;
                case "s":
                    // Delegates to the entry. LogEntry.flush is empty, so this does work only for
                    // entries whose class overrides it.
                    entry.flush();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 记录用户行为日志
     *
     * @param message
     */
    public static void recordUeJson(JSONObject message) {
        // A null JSON object is echoed as an empty string but is still queued.
        Logger.info("uelog", message == null ? "" : message.toString());
        if (ShopLogger.ENABLE_U) {
            synchronized (lock) {
                if (!canEnqueue || LogDog.getInstance().queue.size() >= MAX_QUEUE_SIZE) {
                    if (canEnqueue) {
                        Logger.error(TAG,"Current queue size is " + LogDog.getInstance().queue.size());
                        canEnqueue = false;
                    }
                    return;
                }

            }

            try {
                // Tag and message are null. dispatch sees jsonPayload and calls writeLog instead
                // of saveKeyValue, subject to the default network flags.
                LogEntry logEntry = new LogEntry(System.currentTimeMillis(), "u", null, null);
                logEntry.jsonPayload = message;
                LogDog.getInstance().queue.put(logEntry);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
