/*
 * Keeps per-project debug configuration. It reads a cached JSON copy from app-private storage,
 * downloads a fresh copy over HTTP, and parses it into a ConfigModel. User-made build types, saved
 * with Java serialization, are then layered on top. init must run first, because it sets the
 * storage folder and reads the saved map of each project's selected build type. loadConfig then
 * fills mConfigData, trying each update address in turn, and every successful load merges the
 * custom file before listeners hear onSuccess.
 */
package com.obdetro.debugbutton.config;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConfigManager {
    /**
     * Each suffix is appended to the project ID to name one of the two per-project files in the
     * same folder: the downloaded config or the user config.
     */
    private static final String BUILD_IN_SUFFIX = "_buildIn";
    private static final String CUSTOM_SUFFIX = "_custom";
    private static final String CONFIG_FOLDER = "debug_button_wizard";
    private static final String CURRENT_BUILDTYPE_FILE = "buttonwizard_currentBuildTYpe";

    //更新url
    private static final String[] UPDATE_URL = {
            "http://10.0.64.15/fe-conf/%s-config/raw/config/%s?private_token=YOUR_PRIVATE_TOKEN",
            "http://config-server.example:8000/fe-conf/%s-config/raw/config/%s?private_token=YOUR_PRIVATE_TOKEN ",
    };

    /**
     * Parsed config per project ID, filled by the cache read or by a download and then merged with
     * custom build types.
     */
    private Map<String, ConfigModel> mConfigData;
    /**
     * Maps a project ID to its selected build type name. It stays null until init runs, and
     * loadConfig puts "dev" for any project that has none.
     */
    private Map<String, String> mCurrentBuildTypeMap;

    /**
     * Every timeout is 5 seconds, so an address that does not answer fails quickly and loadConfig
     * moves on to the next one.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(5, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .build();

    private File configFolder;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ConfigManager ourInstance = new ConfigManager();

    public static ConfigManager getInstance() {
        return ourInstance;
    }

    private ConfigManager() {
        mConfigData = new HashMap<>();
    }

    /**
     * Must be called before any load or save, because every file path is built from configFolder.
     * getDir creates the folder if it is absent.
     */
    public void init(Application application) {
        configFolder = application.getDir(CONFIG_FOLDER, Context.MODE_PRIVATE);
        loadCurrentBuildTypes();
    }

    public Map<String, ConfigModel> getConfigData() {
        return mConfigData;
    }

    public Map<String, String> getCurrentBuildTypeMap() {
        return mCurrentBuildTypeMap;
    }

    /**
     * 配置加载接口
     *
     * @param projectID             项目ID
     * @param strategy              加载策略
     * @param configLoadingListener 加载监听器
     */
    public void loadConfig(String projectID, int strategy, ConfigLoadingListener... configLoadingListener) {
        loadConfig(projectID, strategy, 0, configLoadingListener);
    }

    /**
     * urlIndex selects the entry in UPDATE_URL and starts at 0; a failed attempt calls this method
     * again with urlIndex + 1. Strategy 0 reads the cached copy first, and any other value goes
     * straight to the network. The download is made even after a cache hit, so listeners can get
     * onSuccess twice: once right away from the cache and once after the refresh.
     */
    public void loadConfig(final String projectID, final int strategy, final int urlIndex, final ConfigLoadingListener... configLoadingListener) {
        boolean success = false;
        // 0: load the locally cached build-in config first
        if (strategy == 0) {
            success = loadBuildInConfigOffline(projectID);
        }

        // A missing or empty selection defaults to "dev", so the UI always has a build type to
        // show for this project.
        String type = mCurrentBuildTypeMap.get(projectID);
        if (type == null || type.length() == 0) {
            mCurrentBuildTypeMap.put(projectID, "dev");
        }
        if (success) {
            informListenerSuccess(projectID, configLoadingListener);
        }

        // The project ID fills both %s placeholders of the chosen address.
        String url = String.format(UPDATE_URL[urlIndex], projectID, projectID);
        Request request = new Request.Builder()
                .url(url)
                .build();

        // Copied into a final local so that the callback, which OkHttp runs later on its worker
        // thread, can see whether the cache load succeeded.
        final boolean finalSuccess = success;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("DebugButton", String.format("Download fail:%s, load from local", e.getMessage()));
                //如果本地也没加载配置，且还有其他远端地址未访问到，则尝试下一个地址
                if (!finalSuccess) {
                    if (urlIndex + 1 >= UPDATE_URL.length) {
                        informListenerFailure(configLoadingListener, e.getMessage());
                    } else {
                        loadConfig(projectID, strategy, urlIndex + 1, configLoadingListener);
                    }
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status follows the same fallback as onFailure, but passes the status
                // code as the error text, for example "404".
                if (!response.isSuccessful()) {
                    Log.e("DebugButton", String.format("Download fail:%s, load from local", response.code()));
                    if (!finalSuccess) {
                        if (urlIndex + 1 >= UPDATE_URL.length) {
                            informListenerFailure(configLoadingListener, String.valueOf(response.code()));
                        } else {
                            loadConfig(projectID, strategy, urlIndex + 1, configLoadingListener);
                        }
                    }
                } else {
                    // The raw JSON is saved only after it parses, so a malformed download never
                    // overwrites a cache that parsed before.
                    String bodyJson = response.body().string();
                    try {
                        ConfigModel model = ConfigLoader.parseConfigJson(bodyJson);
                        saveBuildInConfig(projectID, bodyJson);
                        mConfigData.put(projectID, model);

                        informListenerSuccess(projectID, configLoadingListener);
                    } catch (ConfigLoadingException e) {
                        e.printStackTrace();
                        informListenerFailure(configLoadingListener, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Merges the saved custom build types into the stored model before notifying, so listeners see
     * built-in and custom types together. Null arrays and null entries are skipped.
     */
    private void informListenerSuccess(String projectID, ConfigLoadingListener[] configLoadingListener) {
        loadCustomConfig(projectID);

        if (configLoadingListener == null || configLoadingListener.length == 0) {
            return;
        }
        for (ConfigLoadingListener listener : configLoadingListener) {
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    private void informListenerFailure(ConfigLoadingListener[] configLoadingListener, String errMsg) {
        if (configLoadingListener == null || configLoadingListener.length == 0) {
            return;
        }
        for (ConfigLoadingListener listener : configLoadingListener) {
            if (listener != null) {
                listener.onFailure(errMsg);
            }
        }
    }

    /**
     * Overwrites <folder>/<projectID>_buildIn with the raw JSON. Write errors are only printed,
     * and the caller still puts the parsed model into memory.
     */
    private void saveBuildInConfig(String projectID, String json) {
        File buildinFile = new File(getFilePath(projectID, true));
        FileWriter fw = null;
        try {
            fw = new FileWriter(buildinFile);
            fw.write(json);
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 加载本地内置配置文件
     *
     * @return 是否加载成功
     */
    private boolean loadBuildInConfigOffline(String projectID) {
        // Returns false when the file is missing or fails to parse, which leaves mConfigData
        // unchanged for that project.
        boolean loaded = false;
        File file = new File(getFilePath(projectID, true));
        if (file.exists()) {
            try {
                ConfigModel configModel = ConfigLoader.parseConfigJson(file);
                mConfigData.put(projectID, configModel);
                loaded = true;
            } catch (ConfigLoadingException e) {
                e.printStackTrace();
            }
        }
        return loaded;
    }

    /**
     * Writes only the build types that mBuildInType does not list. For example, with types dev,
     * prod and mine, where dev and prod are built in, only mine is stored.
     */
    public void saveCustomConfig(String projectID, ConfigModel configModel) {
        File file = new File(getFilePath(projectID, false));

        ObjectOutputStream oops = null;

        try {
            oops = new ObjectOutputStream(new FileOutputStream(file));
            Map<String, Map<String, String>> buildTypeNameAndValues = configModel.mBuildTypeNameAndValues;
            Map<String, Map<String, String>> resultMap = new HashMap<>();
            for (String key : buildTypeNameAndValues.keySet()) {
                if (!configModel.mBuildInType.contains(key)) {
                    resultMap.put(key, buildTypeNameAndValues.get(key));
                }
            }

            oops.writeObject(resultMap);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (oops != null) {
                try {
                    oops.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the map written by saveCustomConfig and hands it to ConfigLoader.mergeConfigModel
     * together with this project's model. A missing file just means there are no custom types. The
     * return value only reports whether the read succeeded.
     */
    private boolean loadCustomConfig(String projectID) {
        File file = new File(getFilePath(projectID, false));
        if (!file.exists()) {
            return false;
        }

        boolean loaded = false;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            Object object = ois.readObject();
            Map<String, Map<String, String>> buildTypeAndNameValueMap = (Map<String, Map<String, String>>) object;
            ConfigLoader.mergeConfigModel(mConfigData.get(projectID), buildTypeAndNameValueMap);
            loaded = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return loaded;
    }

    /**
     * Persists the whole project-to-build-type map to one file. getCurrentBuildTypeMap returns
     * this same map object, so edits made through it are what gets written here.
     */
    public void saveCurrentBuildType() {
        File file = new File(configFolder.getPath() + "/" + CURRENT_BUILDTYPE_FILE);

        ObjectOutputStream oops = null;
        try {
            oops = new ObjectOutputStream(new FileOutputStream(file));
            oops.writeObject(mCurrentBuildTypeMap);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (oops != null) {
                try {
                    oops.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A missing file or a read error leaves an empty map, so loadConfig has a map to put defaults
     * into.
     */
    private void loadCurrentBuildTypes() {
        File file = new File(configFolder.getPath() + "/" + CURRENT_BUILDTYPE_FILE);
        if (!file.exists()) {
            mCurrentBuildTypeMap = new HashMap<>();
            return;
        }

        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            mCurrentBuildTypeMap = (Map<String, String>) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
            mCurrentBuildTypeMap = new HashMap<>();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            mCurrentBuildTypeMap = new HashMap<>();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For example, project "demo" gives <folder>/demo_buildIn for the downloaded config and
     * <folder>/demo_custom for user types.
     */
    private String getFilePath(String projectID, boolean isBuildIn) {
        String suffix = isBuildIn ? BUILD_IN_SUFFIX : CUSTOM_SUFFIX;
        return configFolder.getPath() + "/" + projectID + suffix;
    }
}
