/*
 * Keeps one process-wide JSON configuration and serves typed reads from it. init removes an
 * obsolete cache-dir copy and loads the files-dir copy if present, or else the bundled asset. It
 * then posts pid, vid and gid to an environment-specific server URL through RequestRetryHandler. A
 * successful reply with non-empty data that differs from the loaded text is written to the
 * files-dir file, replaces the in-memory config and triggers the registered listeners. Until some
 * load parses, config is null and the typed getters return their defaults.
 */
package com.evsafen.sdk.certificate;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.bean.BaseResModel;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.FileDirUtils;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.RequestRetryHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConfigCenter 配置中心
 */
public class ConfigCenter {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile ConfigCenter instance;
    /**
     * Null until a load parses; writeLocalConfig replaces it with a new object.
     */
    private JSONObject config;
    private File localFile;
    private static final String TAG = "ConfigCenter";
    private HashSet<ConfigChangeListener> listeners = new HashSet<>();
    private static final String CHARSET_NAME = "UTF-8";
    private String configUrl;
    /**
     * Raw text of the last loaded or written config; each server reply is compared against it as
     * text to decide whether to rewrite the file.
     */
    private String configJson;
    /**
     * Guards listeners; notifyListeners holds it for the whole loop.
     */
    private final Object lock = new Object();

    private ConfigCenter() {
    }

    public static ConfigCenter getInstance() {

        if (instance == null) {
            synchronized (ConfigCenter.class) {
                if (instance == null) {
                    instance = new ConfigCenter();
                }
            }
        }
        return instance;
    }

    /**
     * timeOut is passed unchanged to RequestRetryHandler. Local loading happens on the calling
     * thread, so config is readable when init returns, while the server reply arrives through a
     * callback and may replace it afterwards.
     */
    public void init(Context context, long timeOut) {
        // 测试和正式对应不同的地址url
        configUrl = GlobalEnv.isProduct()
                ? "https://ms.prod.example/app/configs/getConfig"
                : "http://ms.test.example/app/configs/getConfig";
        File oldFile = new File(context.getCacheDir(), "config_center.json");
        if (oldFile.isFile()) {
            //清除老配置文件
            oldFile.delete();
        }
        //本地配置文件保存的是从服务端请求来的配置文件
        localFile = new File(context.getFilesDir(), "config_center.json");
        // A saved server copy takes precedence; the asset is read only when no files-dir copy
        // exists.
        if (!localFile.exists()) {
            readAssetConfig(context, "config_center.json");
        } else {
            readLocalConfig(context);
        }

        //向服务器请求配置
        requestServerConfig(context, timeOut);
    }

    //向服务器请求配置
    private void requestServerConfig(final Context context, long timeOut) {
        final String gid = GidHelper.getInstance(context).getGid();
        JSONObject param = new JSONObject();
        try {
            param.put("pid", GlobalEnv.getPid());
            param.put("vid", GlobalEnv.getVid());
            param.put("gid", gid);
        } catch (JSONException e) {
            Logger.debug(TAG, "requestServerConfig param exception msg:" + e.getMessage());
        }

        OkHttpClient client = OkHttpClientProvider.getClient();

        Request.Builder builder = new Request.Builder();
        RequestBody formBody = RequestBody.create(MediaType.parse("application/json"), param.toString());
        Request request = builder.url(configUrl).post(formBody).build();

        new RequestRetryHandler(client, request, timeOut, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.reportError(TAG, "requestServerConfig onFailure,msg:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The whole body is read as UTF-8 and mapped by Jackson; a malformed body
                    // makes Jackson throw an IOException subtype out of onResponse.
                    String body = response.body().source().readString(Charset.forName("UTF-8"));
                    ObjectMapper mapper = new ObjectMapper();
                    BaseResModel<Map> baseResModel = mapper.readValue(body, new TypeReference<BaseResModel<Map>>() {
                    });

                    if (baseResModel.data == null || baseResModel.data.isEmpty()) {
                        Logger.debug(TAG, String.format("cant get config for app with pid:%s vid:%s ",
                                GlobalEnv.getPid(), GlobalEnv.getVid()));
                    } else {
                        // The data map is turned back into JSON text and then into an org.json
                        // object, so both the comparison and the stored file use
                        // JSONObject.toString() text.
                        String jsonString = mapper.writeValueAsString(baseResModel.data);
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(jsonString);
                        } catch (JSONException e) {
                            Logger.reportError(TAG, "Cannot parse json: " + jsonString);
                            return;
                        }
                        //与本地配置不同时才写入本地配置文件
                        if (configJson == null || !configJson.equals(jsonObject.toString())) {
                            writeLocalConfig(context, jsonObject.toString());
                        } else {
                            Logger.debug(TAG, "服务端配置和本地配置相同");
                        }
                    }
                } else {
                    Logger.reportError(TAG, "requestServerConfig onResponse response.isSuccessful() false");
                }
            }
        }).start();
    }

    //更新本地配置文件
    private void writeLocalConfig(Context context, String data) {
        // Writes the file first and parses afterwards; if parsing fails, the file holds the new
        // text while config, configJson and the listeners stay as before.
        BufferedSink bufferedSink = null;
        try {
            bufferedSink = Okio.buffer(Okio.sink(localFile));
            bufferedSink.writeString(data, Charset.forName(CHARSET_NAME));
            bufferedSink.flush();
            Logger.debug(TAG, "配置写入成功:" + data);
            try {
                config = new JSONObject(data);
                this.configJson = data;
                // Listeners run on the thread that delivered the server response, after both
                // config and configJson are updated.
                notifyListeners();
                // Reports the applied config as one JSON entry whose native_key is this class's
                // tag.
                JSONObject tmp = new JSONObject();
                tmp.put("native_key", TAG);
                tmp.put("native_value", config);
                Logger.reportJson(tmp);
            } catch (JSONException e) {
                Logger.reportError(TAG, "updateLocalConfig 解析json报错,msg:" + e.getMessage());
            }

        } catch (IOException e) {
            Logger.reportError(TAG, "updateLocalConfig 更新本地配置报错,msg:" + e.getMessage());
        } finally {
            FileDirUtils.closeQuietly(bufferedSink);
        }
    }

    private void notifyListeners() {
        // Callbacks run while lock is held, so onConfigChanged must not call addListener or
        // removeListener: the HashSet would change during iteration and throw
        // ConcurrentModificationException.
        synchronized (lock) {
            for (ConfigChangeListener listener : listeners) {
                listener.onConfigChanged();
            }
        }
    }

    public void addListener(ConfigChangeListener listener) {
        synchronized (lock) {
            // The HashSet keeps one entry per equal listener, so adding the same listener twice
            // still notifies it once.
            listeners.add(listener);
        }
    }

    public void removeListener(ConfigChangeListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    /**
     * 读取本地配置文件
     */
    private void readLocalConfig(Context context) {
        BufferedSource bufferedSource;
        try {
            // Only opening the file can fail here; read errors are handled, and the source is
            // closed, inside parseConfig.
            bufferedSource = Okio.buffer(Okio.source(localFile));
            parseConfig(context, bufferedSource);
        } catch (FileNotFoundException e){
            Logger.reportError(TAG, "读取本地配置错误,msg:" + e.getMessage());
        }

    }

    /**
     * 读取assets的配置
     */
    private void readAssetConfig(Context context, String fileName) {
        BufferedSource bufferedSource;
        try {
            // A missing asset throws IOException, which is logged, and config stays null.
            bufferedSource = Okio.buffer(Okio.source(context.getAssets().open(fileName)));
            parseConfig(context, bufferedSource);
        } catch (IOException e) {
            Logger.reportError(TAG, "读取本地配置错误,msg:" + e.getMessage());
        }
    }

    private void parseConfig(Context context, BufferedSource bufferedSource) {

        try {
            // configJson keeps the text even when it is not valid JSON, while config then keeps
            // its previous value, which is null during init.
            configJson = bufferedSource.readString(Charset.forName(CHARSET_NAME));
            try {
                config = new JSONObject(configJson);
            } catch (JSONException e) {
                Logger.reportError(TAG, "解析本地配置错误,msg:" + e.getMessage());
            }
        } catch (IOException e) {
            Logger.reportError(TAG, "读取本地配置错误,msg:" + e.getMessage());
        } finally {
            FileDirUtils.closeQuietly(bufferedSource);
        }
    }

    public JSONObject getConfig() {
        return config;
    }

    /**
     * 获取String类型的json值
     */
    public String getString(String s, String defaultValue) {
        return getValue(s, String.class, defaultValue);
    }

    /**
     * 获取Boolean类型的json值
     */
    public boolean getBoolean(String s, boolean defaultValue) {
        return getValue(s, Boolean.class, defaultValue);
    }


    public int getInt(String s, int defaultValue) {
        // org.json coerces values here: a stored 3.7 yields 3 and the string "12" yields 12, while
        // a non-numeric value gives defaultValue.
        return getValue(s, Integer.class, defaultValue);
    }


    public double getDouble(String s, double defaultValue) {
        return getValue(s, Double.class, defaultValue);
    }

    public long getLong(String s, long defaultValue) {
        return getValue(s, Long.class, defaultValue);
    }


    public JSONObject getJsonObject(String s) {
        return getValue(s, JSONObject.class, null);
    }

    /**
     * Same lookup as getJsonObject; both return null when the key is missing or does not hold an
     * object.
     */
    public JSONObject getOptJsonObject(String s) {
        return getValue(s, JSONObject.class, null);
    }


    public JSONArray getJsonArray(String s) {
        return getValue(s, JSONArray.class, null);
    }

    /**
     * A missing key, wrong type or null config gives defaultValue. A type not listed throws
     * IllegalArgumentException.
     */
    private <T> T getValue(String s, Class<T> clazz, T defaultValue) {
        T result;

        if (config == null) {
            result = defaultValue;
        } else {
            try {
                // Accepts both boxed and primitive Class objects, although the public getters pass
                // only boxed ones.
                if (clazz == Boolean.class || clazz == boolean.class) {
                    result = (T) Boolean.valueOf(config.getBoolean(s));
                } else if (clazz == Integer.class || clazz == int.class) {
                    result = (T) Integer.valueOf(config.getInt(s));
                } else if (clazz == Long.class || clazz == long.class) {
                    result = (T) Long.valueOf(config.getLong(s));
                } else if (clazz == String.class) {
                    result = (T) config.getString(s);
                } else if (clazz == Double.class || clazz == double.class) {
                    result = (T) Double.valueOf(config.getDouble(s));
                } else if (clazz == JSONObject.class) {
                    result = (T) config.getJSONObject(s);
                } else if (clazz == JSONArray.class) {
                    result = (T) config.getJSONArray(s);
                } else {
                    // Thrown outside the JSONException catch, so it reaches the caller instead of
                    // becoming the default.
                    throw new IllegalArgumentException("ConfigCenter 不支持类型:" + clazz.toString());
                }
            } catch (JSONException e) {
                result = defaultValue;
            }
        }

        return result;
    }

    public interface ConfigChangeListener {

        /**
         * Called after a server config has been saved and parsed; it takes no arguments, so
         * listeners read the new values through the getters.
         */
        void onConfigChanged();
    }
}
