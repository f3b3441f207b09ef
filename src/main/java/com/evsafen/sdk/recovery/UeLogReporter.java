/*
 * Gathers device and app details into JSON records and uploads batches of records to a log server
 * as a multipart POST. init stores the context and upload URL, and must run before collectInfo or
 * send, because the providers read appContext and UploadTask reads uploadUrl. collectInfo lazily
 * builds a list of InfoProvider objects, one per JSON key, and asks each for a value, caching the
 * stable ones. send hands the records to an UploadTask on a shared background handler thread,
 * which re-posts itself after a delay whenever the request throws, and can let the caller block
 * until the first attempt ends.
 */
package com.evsafen.sdk.recovery;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ThrowableStringifier;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Collects device information and uploads log records as a multipart POST to the log server.
 */

public class UeLogReporter {
  /**
   * In the shown code this is used only as the delay before a failed upload is posted again.
   */
  public static final int TIMEOUT_MS = 5000;
  private static final String LOG_TAG = "URLCLog";
  private static final String QUERY_SUFFIX = "?decode=0&gzip=0";
  /**
   * Made once when the class loads, so every request from this process uses the same multipart
   * boundary string.
   */
  private static final String boundary = UUID.randomUUID().toString();
  /**
   * Set by init; the providers read it, so collectInfo before init passes them null.
   */
  private static Context appContext;
  /**
   * Single background handler shared by all uploads, including re-posted retries.
   */
  private static Handler handler;
  /**
   * Built by init from the chosen endpoint plus QUERY_SUFFIX; read by every UploadTask run.
   */
  private static String uploadUrl;

  /**
   * Filled once by initProviders on the first collectInfo; a copy-on-write list lets each loop
   * iterate over a fixed snapshot.
   */
  private static final List<InfoProvider> providers = new CopyOnWriteArrayList<InfoProvider>();

  public static void init(Context context, boolean online) {
    appContext = context;
    // online picks one of two fixed endpoints; both get the same query suffix appended next.
    uploadUrl = online ? "https://log-upload.example/uelog/logging/upload" : "http://log-upload-beta.example/logging/upload";
    uploadUrl += QUERY_SUFFIX;
  }

  /**
   * The records go to a background handler thread. With timeout_ms greater than 0 the caller waits up
   * to that long for the first attempt. With 0 or less it returns at once. A null or empty array
   * sends nothing.
   */
  public static void send(final JSONObject[] objects, final long timeout_ms) {
    // Empty batches return before the handler thread is started, so no thread exists until
    // something is sent.
    if (objects == null || objects.length <= 0)
      return;
    // The handler is created lazily on the first send. UploadTask's retry path relies on it being
    // set.
    if (null == handler) {
      HandlerThread thread = new HandlerThread(LOG_TAG);
      thread.start();
      handler = new Handler(thread.getLooper());
    }
    // Each call gets its own task, so its latch and done flag track only this batch.
    final UploadTask task = new UploadTask(objects);
    handler.post(task);
    // The task is posted before waiting, so the upload may already be over when await runs; await
    // handles that case.
    if (timeout_ms > 0) {
      task.await(timeout_ms);
    }
  }

  /**
   * Builds one record from the current device info plus the two native fields and queues it
   * without waiting.
   */
  public static void reportException(final String key, final String value) {
    JSONObject obj = collectInfo();
    putNativeInfo(obj, key, value);
    send(new JSONObject[]{obj}, 0);
  }

  /**
   * Adds a package_info object and a wmonitor object to uele in place and returns the same uele.
   * Any null module, moduleType or extrainfo is skipped by putSafely, so that tag is missing
   * rather than set to null.
   */
  public static JSONObject buildExceptionInfo(JSONObject uele, final String module, final String moduleType, final String extrainfo) {
    JSONObject jsonObject;
    //package_info
    jsonObject = new JSONObject();
    // The empty object is attached first and filled afterwards; this works because the JSON object
    // keeps the reference, so later puts show up inside uele.
    putSafely(uele, "package_info", jsonObject);
    putSafely(jsonObject, "project_id", "example-app-android");
    putSafely(jsonObject, "version", "0");

    //wmonitor
    JSONObject wmonitor = new JSONObject();
    putSafely(uele, "wmonitor", wmonitor);
    putSafely(wmonitor, "metricName", "app_exception");
    putSafely(wmonitor, "handleType", "Counter");
    // Counter metric with value 1: each record counts one exception.
    putSafely(wmonitor, "value", 1);
    putSafely(wmonitor, "extra", extrainfo);

    jsonObject = new JSONObject();
    // tags reuses the jsonObject variable with a fresh object; package_info keeps the earlier one.
    putSafely(wmonitor, "tags", jsonObject);
    putSafely(jsonObject, "moduleType", moduleType);
    putSafely(jsonObject, "errorType", "exception");
    putSafely(jsonObject, "module", module);
    // A null pid is dropped by putSafely, leaving tags without that key.
    putSafely(jsonObject, "pid", GlobalEnv.getPid());
    return uele;
  }

  /**
   * Null key or value is skipped, so a null value leaves that field out of the record.
   */
  public static void putNativeInfo(JSONObject uele, final String key, final String value) {
    putSafely(uele, "native_key", key);
    putSafely(uele, "native_value", value);
  }

  /**
   * Returns a new object on each call; only the provider cache persists between calls.
   */
  public static JSONObject collectInfo() {
    // Lazy setup: the first call fills the provider list, later calls reuse it.
    if (providers.isEmpty()) {
      initProviders();
    }

    JSONObject message = new JSONObject();
    for (InfoProvider provider : providers) {
      try {
        // A provider that throws is logged and skipped, so one failing source never drops the
        // whole record.
        Object o = provider.get(appContext);
        // Null results are left out instead of written as JSON null.
        if (o != null) {
          message.put(provider.key, o);
        }
      } catch (Throwable e) {
        Log.e(LOG_TAG, ThrowableStringifier.stringify(e));
      }
    }
    return message;
  }


  /**
   * Every provider pairs a JSON key with a fetch; the boolean marks values that stay fixed for the
   * process and may be cached.
   */
  private static void initProviders() {
    providers.addAll(Arrays.asList(
        new InfoProvider<String>("pid", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readPid(context);
          }

          public String readPid(Context context) {
            return GlobalEnv.getPid();
          }
        },
        new InfoProvider<String>("app_version", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readVersion(context);
          }

          public String readVersion(Context context) {
            return GlobalEnv.getVid();
          }
        },

        new InfoProvider<String>("client_time", false) {
          @Override
          public String fetch(Context context) throws Exception {
            return readClientTime(context);
          }

          public String readClientTime(Context context) {
            // Millisecond pattern with a fixed locale, so the text layout does not follow the
            // device language.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
            String currentTimeStr = sdf.format(new Date());
            return currentTimeStr;
          }
        },
        new InfoProvider<Long>("boot_time", false) {
          @Override
          public Long fetch(Context context) throws Exception {
            return readBootTime(context);
          }

          public Long readBootTime(Context context) {
            return SystemClock.elapsedRealtime();
          }
        },
        new InfoProvider<String>("android_id", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readAndroidId(context);
          }

          public String readAndroidId(Context context) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
          }
        },
        new InfoProvider<String>("imei", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readImei(context);
          }

          // Returns null when the phone-state permission is denied; null is neither written nor
          // cached, so a later call tries again.
          public String readImei(Context context) {
            String imei = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              // Runtime permission checks exist only from API 23; below that the permission is
              // granted at install time.
              if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                  != PackageManager.PERMISSION_GRANTED) {
                return imei;
              }
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
            return imei;
          }
        },
        new InfoProvider<String>("sim_serial_number", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readSimSerial(context);
          }

          // Unlike readImei, the denied path returns the initial non-null value, so the key is
          // still written and, being cacheable, that value is kept for later calls.
          public String readSimSerial(Context context) {
            String iccid = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                  != PackageManager.PERMISSION_GRANTED) {
                return iccid;
              }
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            iccid = tm.getSimSerialNumber();
            return iccid;
          }
        },
        new InfoProvider<String>("serial", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readSerial(context);
          }

          // Reflection errors thrown here reach collectInfo, which logs them and leaves the key
          // out.
          public String readSerial(Context context) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
            String serial = null;
            // From API 28 the serial is read through Build.getSerial by reflection, and only with
            // phone-state permission; otherwise null. Older levels read the static Build.SERIAL
            // field.
            if (Build.VERSION.SDK_INT >= 28) {
              if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                serial = (String) Build.class.getDeclaredMethod("getSerial").invoke(null);
              }
            } else {
              serial = Build.SERIAL;
            }
            return serial;
          }
        },
        new InfoProvider<Integer>("core_number", true) {
          @Override
          public Integer fetch(Context context) throws Exception {
            return readCoreNumber(context);
          }

          // Below API 17 the count is reported as 0 rather than read.
          public Integer readCoreNumber(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
              return Runtime.getRuntime().availableProcessors();
            else
              return 0;
          }
        },
        new InfoProvider<String>("wifi_mac", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readWifiMac(context);
          }

          // Tries eth0 first; a non-empty result wins. On API 23 and up the wlan0 interface result
          // is returned even if null. Older levels fall back to the WifiManager connection info,
          // lowercased.
          public String readWifiMac(Context context) throws SocketException {
            // ifconfig eth0
            String mac = readInterfaceMac("eth0");
            if (mac != null && mac.length() > 0){
              return mac;
            }

            if(Build.VERSION.SDK_INT >= 23){
              return readInterfaceMac("wlan0");
            }

            WifiManager wifiMgr = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiMgr!=null && wifiMgr.getConnectionInfo()!=null){
              String macAddress = wifiMgr.getConnectionInfo().getMacAddress();
              if(null==macAddress)
                return null;
              return macAddress.toLowerCase();
            }
            return null;
          }

          // Walks all network interfaces and stops at the first name match, ignoring case. An
          // interface without a hardware address returns null and ends the search.
          String readInterfaceMac(String name) throws SocketException {
            if(null==name)
              return null;
            for (NetworkInterface iter: Collections.list(NetworkInterface.getNetworkInterfaces())) {
              if (!iter.getName().equalsIgnoreCase(name))continue;
              byte[] macBytes = iter.getHardwareAddress();
              if (macBytes == null) {
                return null;
              }
              StringBuilder res1 = new StringBuilder();
              for (byte b : macBytes) {
                // Each byte becomes two uppercase hex digits and a colon; for bytes 0x0A and 0x1B
                // this gives "0A:1B:", which becomes "0a:1b" after the trailing colon is dropped
                // and the text lowercased.
                res1.append(String.format("%02X:",b));
              }
              // Guards the zero-byte case, where there is no trailing colon to remove.
              if (res1.length() > 0) {
                res1.deleteCharAt(res1.length() - 1);
              }
              return res1.toString().toLowerCase();
            }
            return null;
          }
        },
        new InfoProvider<String>("bluetooth_mac", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readBluetoothMac(context);
          }

          // Below API 23 the address comes from the default adapter; from 23 it is read from the
          // secure setting named bluetooth_address. Either result is lowercased, and null passes
          // through.
          public String readBluetoothMac(Context context) {
            String mac = null;
            if (Build.VERSION.SDK_INT < 23) {
              BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
              if (adapter != null) {
                mac = adapter.getAddress();
              }
            } else {
              mac = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
            }
            return null != mac? mac.toLowerCase():null;
          }
        },
        new InfoProvider<String>("device_model", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readDeviceModel(context);
          }

          public String readDeviceModel(Context context) {
            return Build.MODEL;
          }
        },
        new InfoProvider<String>("device_version", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readDeviceVersion(context);
          }

          public String readDeviceVersion(Context context) {
            return Build.VERSION.RELEASE;
          }
        },

        new InfoProvider<String>("id", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readId(context);
          }

          public String readId(Context context) {
            return Build.ID;
          }
        },
        new InfoProvider<String>("display", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readDisplay(context);
          }

          public String readDisplay(Context context) {
            return Build.DISPLAY;
          }
        },
        new InfoProvider<String>("product", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readProduct(context);
          }

          public String readProduct(Context context) {
            return Build.PRODUCT;
          }
        },
        new InfoProvider<String>("device", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readDevice(context);
          }

          public String readDevice(Context context) {
            return Build.DEVICE;
          }
        },
        new InfoProvider<String>("board", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readBoard(context);
          }

          public String readBoard(Context context) {
            return Build.BOARD;
          }
        },
        new InfoProvider<String>("manufacturer", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readManufacturer(context);
          }

          public String readManufacturer(Context context) {
            return Build.MANUFACTURER;
          }
        },
        new InfoProvider<String>("brand", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readBrand(context);
          }

          public String readBrand(Context context) {
            return Build.BRAND;
          }
        },
        new InfoProvider<String>("bootloader", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readBootloader(context);
          }

          public String readBootloader(Context context) {
            return Build.BOOTLOADER;
          }
        },
        new InfoProvider<String>("hardware", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readHardware(context);
          }

          public String readHardware(Context context) {
            return Build.HARDWARE;
          }
        },
        new InfoProvider<String>("incremental", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readIncremental(context);
          }

          public String readIncremental(Context context) {
            return Build.VERSION.INCREMENTAL;
          }
        },
        new InfoProvider<String>("base_os", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readBaseOs(context);
          }

          public String readBaseOs(Context context) {
            // BASE_OS exists only from API 23; earlier levels yield null, so the key is omitted.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.BASE_OS : null;
          }
        },
        new InfoProvider<Integer>("sdk_int", true) {
          @Override
          public Integer fetch(Context context) throws Exception {
            return readSdkInt(context);
          }

          public Integer readSdkInt(Context context) {
            return Build.VERSION.SDK_INT;
          }
        },
        new InfoProvider<String>("fingerprint", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readFingerprint(context);
          }

          public String readFingerprint(Context context) {
            return Build.FINGERPRINT;
          }
        },
        new InfoProvider<String>("gid", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readGid(context);
          }

          public String readGid(Context context) {
            // Reads shared environment values kept by GlobalEnv; a null result leaves the key out
            // and is retried on the next collectInfo.
            return GlobalEnv.getEnvironment("gid");
          }
        },
        new InfoProvider<String>("device_id", true) {
          @Override
          public String fetch(Context context) throws Exception {
            return readDeviceId(context);
          }

          public String readDeviceId(Context context) {
            return GlobalEnv.getEnvironment("deviceId");
          }
        }

    ));
  }

  /**
   * Returns false without touching the object when the key or value is null, or when put throws;
   * the error is logged, never rethrown.
   */
  public static boolean putSafely(JSONObject jsonObject, String key, Object value) {
    if (key == null || value == null) {
      return false;
    }

    try {
      jsonObject.put(key, value);
    } catch (Exception e) {
      Log.e(LOG_TAG, ThrowableStringifier.stringify(e));
      return false;
    }

    return true;
  }

  /**
   * One upload of one batch, run on the handler thread. done and latch let a caller in send wait
   * for the first run; retries re-post the same instance.
   */
  private static class UploadTask implements Runnable {
    /**
     * Created only when a caller waits; run releases it and clears it under the done lock.
     */
    private CountDownLatch latch = null;
    /**
     * Also used as the lock guarding latch, so run and await agree on whether the first run has
     * finished.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);
    private final JSONObject[] objects;

    public UploadTask(final JSONObject[] objs) {
      objects = objs;
    }

    @Override
    public void run() {
      try {
        URL url = new URL(uploadUrl);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Connection", "Keep-Alive");
        c.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        // Opens the single form part named file; all records go into that one part.
        out.writeBytes("--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"file\"; filename=\"file\"" + "\r\n"
            + "Content-Type: application/octet-stream" + "\r\n" + "\r\n");
        for (final JSONObject obj : objects) {
          // Each record is written as UTF-8 JSON followed by CRLF, so the body holds one record
          // per line.
          final byte[] bytes = obj.toString().getBytes(Charset.forName("UTF-8"));

          out.write(bytes, 0, bytes.length);
          out.writeBytes("\r\n");
        }
        // Closing boundary with a trailing double dash ends the multipart body.
        out.writeBytes("--" + boundary + "--");
        out.flush();
        out.close();
        // Reading the response is what completes the request and surfaces HTTP errors as
        // exceptions.
        InputStream is = c.getInputStream();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
        // Only the first line of the reply is parsed, and it must be a JSON object with an integer
        // status; anything else throws and triggers a retry.
        JSONObject result = new JSONObject(rd.readLine());
        if (result.getInt("status") == 0) {
          Log.i(LOG_TAG, "send success");
        } else {
          Log.e(LOG_TAG, result.toString());
        }
        rd.close();
        is.close();
      } catch (Exception e) {
        // retry the upload later
        handler.postDelayed(this, TIMEOUT_MS);
        // Logged after the retry is already scheduled.
        Log.e(LOG_TAG, ThrowableStringifier.stringify(e));
      }
      // Runs after the first attempt, success or failure, so waiting callers are released at once;
      // retries find done already true and skip this block.
      if (!done.get()) {
        synchronized (done) {
          done.set(true);
          if (null != latch) {
            latch.countDown();
          }
          // Clearing the field means a caller arriving later sees done set and returns without a
          // latch.
          latch = null;
        }
      }
    }

    /**
     * Waits at most timeout milliseconds for the first run; it returns early if that run already
     * ended, and an interrupt is logged and ends the wait.
     */
    public void await(final long timeout) {
      if (!done.get()) {
        final CountDownLatch waitLatch;
        synchronized (done) {
          // Re-checked under the lock, since run may have finished between the unlocked check and
          // here; without it a new latch could be created that no one counts down.
          if (done.get()) {
            return;
          }
          // Several waiting callers share one latch, so a single countDown releases them all.
          if (null == latch) {
            latch = new CountDownLatch(1);
          }
          waitLatch = latch;
        }
        try {
          // The wait uses the copy of the latch taken under the lock, so run() clearing the field
          // does not affect it.
          waitLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          Log.e(LOG_TAG, ThrowableStringifier.stringify(e));
        }
      }
    }
  }

  /**
   * Pairs a JSON key with a fetch and an optional per-instance cache of its last non-null value.
   */
  private static abstract class InfoProvider<T> {
    public final String key;
    private final boolean cacheable;
    /**
     * Remains null until a cacheable fetch returns non-null; null results are never kept.
     */
    T cached = null;

    public InfoProvider(final String key, final boolean cacheable) {
      this.key = key;
      this.cacheable = cacheable;
    }

    /**
     * Returns the cached value when there is one; otherwise fetches, storing the result only for
     * cacheable providers. Exceptions from fetch reach the caller.
     */
    public T get(final Context context) throws Exception {
      if (cacheable && cached != null) {
        return cached;
      }
      final T value = fetch(context);
      // A null value here just keeps the cache empty, so the next call fetches again.
      if (cacheable) {
        cached = value;
      }
      return value;
    }

    public abstract T fetch(final Context context) throws Exception;
  }

}
