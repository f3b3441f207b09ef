/*
 * Keeps per-app configuration for a debug button: each app's configuration is downloaded over
 * HTTP, cached as a raw built-in file, and then merged with user-defined build types saved
 * separately. The singleton must receive init first, which sets the private storage directory and
 * restores the remembered build type per app. loadConfig then fills the shared model map, either
 * from cache or from the network. Results reach the caller's callbacks on OkHttp's background
 * thread, and the network response may refresh the map after a cached copy was already reported.
 */
package com.obdetro.debugbutton.config;

import android.app.Application;
import android.content.Context;

import com.evsafen.sdk.utils.Logger;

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

public class BuildTypeConfigManager {

  /**
   * Eagerly created; the constructor sets up the model map and client, but mAnsToBuildType stays
   * null until init reads the selection file.
   */
  private static BuildTypeConfigManager instance = new BuildTypeConfigManager();

  public static BuildTypeConfigManager getInstance() {
    return instance;
  }

  private BuildTypeConfigManager() {
    mAnsToConfigModelMap = new HashMap<>();
    // Each timeout is 5 seconds, so an unreachable server falls through to the local fallback or
    // failure path fairly quickly.
    httpClient =
        new OkHttpClient.Builder()
            .readTimeout(5, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .build();
  }

  /**
   * Assigned only in init; every file path below is built from it.
   */
  private File mStorageDir;

  private static final String CONFIG_DIRNAME = "debug_button_wizard";

  private static final String SUFFIX_BUILD_IN = "_buildIn";
  private static final String SUFFIX_CUSTOM = "_custom";

  /**
   * Must run before any load or save call, since downloadConfig reads mAnsToBuildType and the path
   * helpers read mStorageDir.
   */
  public void init(Application application) {
    mStorageDir = application.getDir(CONFIG_DIRNAME, Context.MODE_PRIVATE);
    loadBuildTypeSelections();
  }

  // key is app name, value is its configModel
  private Map<String, ConfigModel> mAnsToConfigModelMap;

  /**
   * Returns the live map, which the download callbacks also write to from a background thread.
   */
  public Map<String, ConfigModel> getAnsToConfigModelMap() {
    return mAnsToConfigModelMap;
  }

  // key is app name, value is build type, e.g. dev
  private Map<String, String> mAnsToBuildType;

  public Map<String, String> getAnsToBuildType() {
    return mAnsToBuildType;
  }

  /**
   * Each template takes the app name twice; downloadConfig walks this array by index, trying the
   * next entry after a failure.
   */
  private static final String[] CONFIG_URL_TEMPLATES =
      new String[] {
        "http://gitlab.example/fe-conf/%s-config/raw/config/%s?private_token=YOUR_PRIVATE_TOKEN"
      };

  /**
   * 加载配置
   *
   * @param ansName 应用的configName
   * @param loadMethod 加载方式, 0.优先本地文件,1.优先线上
   */
  public void loadConfig(String ansName, int loadMethod, ConfigCallback... callbacks) {
    downloadConfig(ansName, loadMethod, 0, callbacks);
  }

  private final OkHttpClient httpClient;

  /**
   * With loadMethod 0, the cached file is tried first and reported at once, and the request only
   * refreshes it; with loadMethod 1, the network is tried first and the cache only after every
   * template fails.
   */
  public void downloadConfig(
      final String ansName,
      final int loadMethod,
      final int currentIndex,
      final ConfigCallback... callbacks) {
    boolean fromLocal = false;
    if (loadMethod == 0) {
      fromLocal = loadLocalConfig(ansName);
    }
    // An unseen app defaults to "dev" in memory only; it is stored on disk only once
    // saveBuildTypeSelections runs.
    String originalBuildType = mAnsToBuildType.get(ansName);
    if (originalBuildType == null || originalBuildType.length() == 0) {
      mAnsToBuildType.put(ansName, "dev");
    }
    // On a cache hit the callbacks fire now, so later network errors are ignored and a later
    // success updates the map without notifying anyone.
    if (fromLocal) {
      applyCustomOverrides(ansName);
      notifyStarted(ansName, callbacks);
    }
    // For app "shop" both placeholders become "shop", giving a URL for the shop-config project and
    // its shop file.
    String url = String.format(CONFIG_URL_TEMPLATES[currentIndex], ansName, ansName);
    Request request = new Request.Builder().url(url).build();
    final boolean fromLocal1 = fromLocal;
    httpClient
        .newCall(request)
        .enqueue(
            new Callback() {
              @Override
              public void onFailure(Call call, IOException e) {
                // The failure callback acts only when nothing has been reported yet; otherwise the
                // cached model already stands.
                Logger.error("DebugButton", String.format("Download fail:%s, load from local", e.getMessage()));
                if (!fromLocal1) {
                  // With the single template, index 0 gives 0 + 1 >= 1, so there is no retry and
                  // the fallback is taken straight away.
                  if (currentIndex + 1 >= CONFIG_URL_TEMPLATES.length) {
                    // Only loadMethod 1 tries the cache here, because loadMethod 0 has already
                    // tried it and missed before the request.
                    if (loadMethod == 1 && loadLocalConfig(ansName)) {
                      applyCustomOverrides(ansName);
                      notifyStarted(ansName, callbacks);
                    } else {
                      notifyFailed(callbacks, e.getMessage());
                    }
                  } else {
                    downloadConfig(ansName, loadMethod, currentIndex + 1, callbacks);
                  }
                }
              }

              @Override
              public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status is handled like a transport failure, with the status code
                // passed on as the failure message.
                if (!response.isSuccessful()) {
                  Logger.error("DebugButton", String.format("Download fail:%s, load from local", response.code()));
                  if (!fromLocal1) {
                    if (currentIndex + 1 >= CONFIG_URL_TEMPLATES.length) {
                      if (loadMethod == 1 && loadLocalConfig(ansName)) {
                        applyCustomOverrides(ansName);
                        notifyStarted(ansName, callbacks);
                      } else {
                        notifyFailed(callbacks, String.valueOf(response.code()));
                      }
                    } else {
                      downloadConfig(ansName, loadMethod, currentIndex + 1, callbacks);
                    }
                  }
                } else {
                  String json = response.body().string();
                  try {
                    // Parsing comes before saving, so a payload that fails to parse never
                    // overwrites the cached built-in file.
                    ConfigModel configModel = ConfigParser.parseString(json);
                    saveRawConfig(ansName, json);
                    mAnsToConfigModelMap.put(ansName, configModel);
                    // Custom build types are merged again into each newly parsed model, because
                    // the download replaces the model object.
                    applyCustomOverrides(ansName);

                    if (!fromLocal1) {
                      notifyStarted(ansName, callbacks);
                    }
                  } catch (ConfigLoadingException e) {
                    e.printStackTrace();
                    if (!fromLocal1) {
                      notifyFailed(callbacks, e.getMessage());
                    }
                  }
                }
              }
            });
  }

  /**
   * A null or empty array is a no-op, and null entries are skipped; every callback gets the same
   * success call.
   */
  private void notifyStarted(String ansName, ConfigCallback[] callbacks) {
    if (callbacks == null || callbacks.length == 0) return;
    for (ConfigCallback callback : callbacks) {
      if (callback != null) callback.onSuccess();
    }
  }

  private void notifyFailed(ConfigCallback[] callbacks, String msg) {
    if (callbacks == null || callbacks.length == 0) return;
    for (ConfigCallback callback : callbacks) {
      if (callback != null) callback.onFailure(msg);
    }
  }

  /**
   * Overwrites the built-in cache that loadLocalConfig reads; if the write fails the partial file
   * is deleted so it is never parsed.
   */
  private void saveRawConfig(String ansName, String rawString) {
    File file = new File(getConfigFilePath(ansName, true));
    FileWriter writer = null;
    try {
      writer = new FileWriter(file);
      writer.write(rawString);
      writer.flush();
      writer.close();
    } catch (IOException e) {
      e.printStackTrace();
      file.delete();
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  // 加载内置的配置
  private boolean loadLocalConfig(String ansName) {
    File file = new File(getConfigFilePath(ansName, true));
    // A missing cache returns false and leaves any model already in the map untouched.
    if (!file.exists()) return false;
    ConfigModel configModel = null;
    try {
      configModel = ConfigParser.parseFile(file);
    } catch (ConfigLoadingException e) {
      e.printStackTrace();
      // A cache that fails to parse is deleted, so the next load goes to the network instead of
      // failing again.
      file.delete();
      return false;
    }
    mAnsToConfigModelMap.put(ansName, configModel);
    return true;
  }

  // 存储自定义配置
  public void saveConfig(String ansName, ConfigModel configModel) {
    File file = new File(getConfigFilePath(ansName, false));
    ObjectOutputStream os = null;
    try {
      os = new ObjectOutputStream(new FileOutputStream(file));
      Map<String, Map<String, String>> ansToBuildTypeAndValues =
          configModel.mBuildTypeNameAndValues;
      Map<String, Map<String, String>> customAnsToBuildTypeAndValues = new HashMap<>();
      for (String str : ansToBuildTypeAndValues.keySet()) {
        // Only build types not listed as built in are stored; built-in ones always come from the
        // downloaded configuration.
        if (!configModel.mBuildInType.contains(str)) {
          customAnsToBuildTypeAndValues.put(str, ansToBuildTypeAndValues.get(str));
        }
      }
      // Written with Java serialization as a HashMap, the form that applyCustomOverrides casts it
      // back to.
      os.writeObject(customAnsToBuildTypeAndValues);
    } catch (IOException e) {
      e.printStackTrace();
      file.delete();
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  // 从文件获取修改过的自定义配置
  private boolean applyCustomOverrides(String ansName) {
    File file = new File(getConfigFilePath(ansName, false));
    if (!file.exists()) {
      return false;
    }
    ObjectInputStream is = null;
    try {
      is = new ObjectInputStream(new FileInputStream(file));
      Map<String, Map<String, String>> ansToBuildTypeAndValues =
          (Map<String, Map<String, String>>) is.readObject();
      // Needs the app's model to be in the map already, so callers run this only after a cache
      // load or a parse.
      ConfigParser.mergeOverrides(mAnsToConfigModelMap.get(ansName), ansToBuildTypeAndValues);
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      // An unreadable stream deletes the override file, while a ClassNotFoundException below keeps
      // it on disk.
      file.delete();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return false;
  }

  private static final String CURRENT_APP_BUILD_TYPE_FILENAME =
      "buttonwizard_currentBuildTYpe"; // ans --> buildType

  /**
   * Stores the whole app-to-build-type map, including any "dev" defaults added by downloadConfig.
   */
  public void saveBuildTypeSelections() {
    File file = new File(mStorageDir.getPath() + "/" + CURRENT_APP_BUILD_TYPE_FILENAME);
    ObjectOutputStream os = null;
    try {
      os = new ObjectOutputStream(new FileOutputStream(file));
      os.writeObject(mAnsToBuildType);
    } catch (IOException e) {
      e.printStackTrace();
      file.delete();
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void loadBuildTypeSelections() {
    File file = new File(mStorageDir.getPath() + "/" + CURRENT_APP_BUILD_TYPE_FILENAME);
    if (!file.exists()) {
      // On first run there is no file yet, so selections start empty.
      mAnsToBuildType = new HashMap<>();
      return;
    }
    ObjectInputStream is = null;
    try {
      is = new ObjectInputStream(new FileInputStream(file));
      mAnsToBuildType = (Map<String, String>) is.readObject();
    } catch (IOException e) {
      e.printStackTrace();
      file.delete();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // an unreadable selection file must not leave the map unset
    if (mAnsToBuildType == null) {
      mAnsToBuildType = new HashMap<>();
    }
  }

  private String getConfigFilePath(String ansName, boolean buildIn) {
    // For example, app "shop" with buildIn true gives "<storageDir>/shop_buildIn", and with false
    // gives "<storageDir>/shop_custom".
    return mStorageDir.getPath() + "/" + ansName + (buildIn ? SUFFIX_BUILD_IN : SUFFIX_CUSTOM);
  }
}
