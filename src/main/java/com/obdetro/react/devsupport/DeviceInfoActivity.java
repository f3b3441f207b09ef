/*
 * Shows a device and debug status screen. It registers for battery broadcasts to show the USB plug
 * state, and on creation it fills one text view with the app id, the offline package of each
 * active React host, the launcher and app versions, Wi-Fi details and the stored heartbeat
 * packets. Heartbeat packets come in through the static addHeartbeatPacket, which keeps the three
 * newest. Both that method and the screen hold the same lock when they touch the list. The
 * action-bar home button goes back by sending a back key event.
 */
package com.obdetro.react.devsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.R;
import com.facebook.react.ReactInstanceManager;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 显示设备的信息
 */
public class DeviceInfoActivity extends AppCompatActivity {
  private TextView infoText;
  private TextView usbStateText;
  /**
   * Opens the system Settings screen as a new task; FLAG_ACTIVITY_CLEAR_TOP drops any activities
   * that sit above an existing Settings instance.
   */
  private View.OnClickListener settingsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(Settings.ACTION_SETTINGS);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
  };

  /**
   * Package whose version line appears only when it is installed on the device.
   */
  private static final String launcherPackageName = "com.garronix.tablet.tool";

  /**
   * Indexed by the battery broadcast's "plugged" extra: 0 is unplugged, 1 (AC) maps to the
   * charging label and 2 (USB) to the third label.
   */
  private String[] usbStateLabels = {"断开","充电","连接usb调试"};
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pub_react_debug_rn_device_info);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
    // Paired with the unregisterReceiver call in onDestroy.
    this.registerReceiver(batteryReceiver, filter);

    infoText = (TextView) this.findViewById(R.id.text_device_info);
    usbStateText = (TextView) this.findViewById(R.id.text_usb_state);
    this.findViewById(R.id.btn_go_setting).setOnClickListener(settingsClickListener);
    fillDeviceInfo();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (batteryReceiver != null) {
      this.unregisterReceiver(batteryReceiver);
    }
  }

  /**
   * Field initializers run while the activity is constructed, so this receiver exists before
   * onCreate registers it, even though it is declared lower down.
   */
  private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
        // The bound of 2 keeps the index inside the three labels, so values such as 4 (wireless)
        // leave the text unchanged; the null check covers a delivery that arrives before the view
        // is bound.
        if (usbStateText != null && intent.getIntExtra("plugged", 0) <= 2) {
          usbStateText.setText("usb状态：" + usbStateLabels[intent.getIntExtra("plugged", 0)]);
        }
      }
    }
  };

  /**
   * 判断当前设备是否安装了指定包名的APP
   *
   * @param context     环境(上下文中)
   * @param packageName 包名
   * @return true，已安装，false，未安装
   */
  private static boolean isPackageInstalled(Context context, String packageName) {
    // Scans every installed package in a linear search; any exception during the query makes the
    // result false.
    boolean hasInstalled = false;
    try {
      PackageManager pm = context.getPackageManager();
      List<PackageInfo> packages = pm.getInstalledPackages(0);
      int size = packages.size();

      for (int i = 0; i < size; i++) {
        PackageInfo info = packages.get(i);
        if (info.packageName.equals(packageName)) {
          hasInstalled = true;
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return hasInstalled;
  }

  /**
   * Returns an empty string when the package is not found; otherwise it returns the package's
   * versionName.
   */
  public static String getVersionName(Context context, String packageName) {
    String version = "";
    try {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
      version = packInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return version;
  }

  /**
   * Builds the text in a fixed order: app id, offline packages, launcher version, app version name
   * and code, Wi-Fi, then heartbeat packets. The screen is filled once from onCreate and is not
   * refreshed afterwards.
   */
  private void fillDeviceInfo() {
    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = wifiManager.getConnectionInfo();
    StringBuffer stb = new StringBuffer();

    stb.append("appVid:   ").append(GlobalEnv.getVid()).append("\n");

    Collection<ReactInstanceManager> reactInstanceManagers = ReactHostManager.getInstance().getActiveManagers();
    Iterator<ReactInstanceManager> iterator = reactInstanceManagers.iterator();
    while (iterator.hasNext()) {
      ReactInstanceManager next = iterator.next();
      String projectID = ReactHostManager.getInstance().getProjectId(next);
      // Offline packages are looked up under the project id plus "_android", so project "rnxDemo"
      // reads package "rnxDemo_android".
      Package aPackage = ResWizard.getInstance().getPackage(projectID + "_android");
      stb.append("离线包 : ").append(aPackage.packageId).append("   ").append(aPackage.version);
    }
    stb.append('\n');

    Context context = ApplicationUtil.getApplication().getApplicationContext();
    // 如果安装了Launcher
    if (isPackageInstalled(context, launcherPackageName)) {
      String launcherVersionCode = getVersionName(context, launcherPackageName);
      stb.append("launcherVersionCode:  ").append(launcherVersionCode).append("\n");
    }
    String appVersionName = getVersionName(this, getPackageName());
    stb.append("appVersionName:  ").append(appVersionName).append("\n");

    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
      int versionCode = packageInfo.versionCode;
      stb.append("appVersionCode : ").append(versionCode).append("\n");

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    stb
        .append("ip:       ").append(formatIpAddress(info.getIpAddress())).append("\n")
        .append("ssid:     ").append(info.getSSID()).append("\n")
        .append("bssid:    ").append(info.getBSSID()).append("\n")
        .append('\n')
        .append("心跳包数据:").append('\n');

    // Holds the same lock as addHeartbeatPacket, so no packet is added while the list is being
    // read; packets print newest first.
    synchronized (heartbeatLock) {
      if (heartbeatPackets != null && heartbeatPackets.size() > 0) {
        for (String packet : heartbeatPackets) {
          stb.append(packet).append("\n");
        }
      }
    }

    infoText.setText(stb.toString());
  }

  /**
   * The first octet sits in the lowest byte, so the value 0x04030201 prints as 1.2.3.4.
   */
  private String formatIpAddress(int ipAddress) {
    return (ipAddress & 0xFF) + "." +
        ((ipAddress >> 8) & 0xFF) + "." +
        ((ipAddress >> 16) & 0xFF) + "." +
        (ipAddress >> 24 & 0xFF);
  }

  /**
   * Shared by every instance and every caller; kept newest-first with at most three entries, and
   * guarded by heartbeatLock.
   */
  public static LinkedList<String> heartbeatPackets = new LinkedList<>();
  public static final Object heartbeatLock = new Object();

  /**
   * With three entries [c, b, a], adding d drops a from the end and gives [d, c, b].
   */
  public static void addHeartbeatPacket(String data) {
    synchronized (heartbeatLock) {
      if (heartbeatPackets.size() >= 3) {
        heartbeatPackets.pollLast();
      }
      heartbeatPackets.addFirst(data);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        // 模拟用户按下返回键
        Runtime runtime = Runtime.getRuntime();
        try {
          // Key code 4 is the back key; if the command cannot start, the IOException is ignored
          // and nothing happens, but the item still counts as handled.
          runtime.exec("input keyevent 4");
        } catch (IOException ignore) {
        }
        return true;
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
    }
  }
}
