/*
 * Static helpers that read device identifiers and hardware facts through the Application that
 * ApplicationUtil finds. Most return an empty string or an empty list rather than null when the
 * context, a permission or the value is missing. getSyntheticDeviceID tries the telephony device
 * id, then the Android ID, then the SIM serial, hashes the first usable one into a UUID and caches
 * it. Cell info is cached for ten seconds; the other getters read Wi-Fi, Bluetooth, sensor, CPU
 * and kernel data on each call.
 */
package com.obdetro.react.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import com.obdetro.react.bean.CellInfo;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.obdetro.react.devsupport.log.Lg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceInfoUtils {

	private final static String TAG = "DeviceInfoUtils";


	/**
	 * The first source that passes isValid wins. Only a successful result is cached, so when every
	 * source is empty the method returns "" and retries on the next call.
	 */
	@Nullable
	public static String getSyntheticDeviceID() {

		if (sSyntheticDeviceId != null) {
			return sSyntheticDeviceId;
		}

		String imei = getIMEI();
		if (TextUtils.isEmpty(imei)) {
			imei = getAndroidId();
		}
		if (TextUtils.isEmpty(imei)) {
			imei = getSimSerialNumber();
		}

		if (TextUtils.isEmpty(imei)) {
			return "";
		}

		String uuid = null;
		try {
			// nameUUIDFromBytes builds a name-based UUID from the UTF-8 bytes, so the same
			// identifier always gives the same string.
			sSyntheticDeviceId = UUID.nameUUIDFromBytes(imei.getBytes("utf8")).toString();
			uuid = sSyntheticDeviceId;
		} catch (UnsupportedEncodingException e) {
			Lg.e(TAG, "Unsupported encoding", e);
			uuid = "";
		}
		return uuid;
	}


	@Nullable
	private static String sSyntheticDeviceId;


	public static String getAndroidId() {
		final Context context = ApplicationUtil.getApplication();
		if (context == null) {
			return "";
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// isValid rejects empty, all-zero or starred values; one fixed value is rejected as well.
		if (!isValid(androidId)) {
			return "";
		} else if ("9774d56d682e549c".equals(androidId)) {

			return "";
		}
		return androidId;
	}


	public static String getDeviceId() {
		final Context context = ApplicationUtil.getApplication();
		if (context == null) {
			return "";
		}

		// Below Android M, permissions are granted at install time; from M on, READ_PHONE_STATE is
		// checked at runtime.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId;
			try {
				// A SecurityException from the platform is turned into an empty result.
				deviceId = tm.getDeviceId();
			} catch (SecurityException e) {
				return "";
			}
			if (!isValid(deviceId)) {
				deviceId = "";
			}
			return deviceId;

		}
		return "";

	}

	/**
	 * Delegates directly to getDeviceId.
	 */
	public static String getIMEI() {

		return getDeviceId();
	}

	public static String getSimSerialNumber() {
		final Context context = ApplicationUtil.getApplication();
		if (context == null) {
			return "";
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String simSerialNumber;
			try {
				simSerialNumber = tm.getSimSerialNumber();
			} catch (SecurityException e) {
				return "";
			}
			if (!isValid(simSerialNumber)) {
				simSerialNumber = "";
			}
			return simSerialNumber;
		}
		return "";
	}

	/**
	 * For example, "000000000000000" and "3586****" both count as invalid.
	 */
	private static boolean isValid(String str) {

		return !TextUtils.isEmpty(str) && !str.matches("0+") && !str.contains("*");

	}


	/**
	 * On API 17 and later the runtime reports the processors; older devices count cpuN entries
	 * under sysfs.
	 */
	public static int getNumberOfCPUCores() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			return Runtime.getRuntime().availableProcessors();
		} else {
			return getNumCoresOldPhones();
		}
	}

	private static int getNumCoresOldPhones() {

		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {

				// Matches names such as cpu0 or cpu12, but not cpufreq.
				return Pattern.matches("cpu[0-9]+", pathname.getName());
			}
		}

		try {

			File dir = new File("/sys/devices/system/cpu/");

			File[] files = dir.listFiles(new CpuFilter());

			// If the directory cannot be listed, listFiles returns null; the resulting exception
			// is caught and 1 is returned.
			return files.length;
		} catch (Exception e) {
			return 1;
		}
	}


	public static String getMacAddr() {
		Application application = ApplicationUtil.getApplication();
		if (application == null) {
			return "";
		}

		String macStr = "";
		// Before M the address comes from WifiManager. From M on, the code scans network
		// interfaces for wlan0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
			WifiInfo winfo = wifiManager.getConnectionInfo();
			macStr = winfo.getMacAddress();
			if (macStr == null) {
				macStr = "";
			} else {
				macStr = macStr.toLowerCase();
			}
		} else {

			try {
				List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface nif : all) {
					if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						return "";
					}

					StringBuilder res1 = new StringBuilder();
					for (byte b : macBytes) {
						// Each byte becomes two uppercase hex digits and a colon, so 0x0A gives
						// "0A:". The trailing colon is removed and the whole string is lowercased.
						res1.append(String.format("%02X:", b));
					}

					if (res1.length() > 0) {
						res1.deleteCharAt(res1.length() - 1);
					}
					return res1.toString().toLowerCase();
				}
			} catch (Exception e) {
				Lg.e(TAG, "exception", e);
			}

		}
		// On M and later, reaching here means no wlan0 interface was found or an exception was
		// logged, so the result is "".
		return macStr;
	}

	public static String getBluetoothAddr() {

		Application application = ApplicationUtil.getApplication();
		if (application == null) {
			return "";
		}

		String address = null;
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				BluetoothAdapter mBA = BluetoothAdapter.getDefaultAdapter();
				if (mBA != null) {
					address = mBA.getAddress();
				} else {
					address = "";
				}
			} else {
				// From M on, the address is read from the secure setting bluetooth_address.
				address = Settings.Secure.getString(application.getContentResolver(), "bluetooth_address");
			}
			if (address == null) {
				address = "";
			} else {
				address = address.toLowerCase();
			}
		} catch (Exception e) {
			Lg.e(TAG, "exception", e);
			return "";
		}
		return address;

	}

	/**
	 * Needs an Activity, because the metrics come from its window manager's default display.
	 */
	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		return dm;
	}

	/**
	 * Joins every line of /proc/version and keeps the token after "version ". For example, "Linux
	 * version 4.14.1-abc (build@host) ..." yields "4.14.1-abc".
	 */
	@SuppressWarnings("resource")
	public static String getKernelVersion() {
		InputStream is;
		try {
			is = new FileInputStream("/proc/version");
		} catch (FileNotFoundException e) {
			Lg.e(TAG, "cannot get kernel version", e);
			return "";
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(is), 8192);
		String line = "";
		String kernelVersion = "";
		try {
			while ((line = br.readLine()) != null) {
				kernelVersion += line;
			}
		} catch (IOException e) {
			Lg.e(TAG, "error", e);
		} finally {
			try {
				br.close();
			} catch (IOException e) {
			}
		}

		try {
			if (!TextUtils.isEmpty(kernelVersion)) {
				int index = kernelVersion.indexOf("version ");
				line = kernelVersion.substring(index + "version ".length());
				index = line.indexOf(" ");
				kernelVersion = line.substring(0, index);
			} else {
				kernelVersion = "";
			}
		} catch (IndexOutOfBoundsException e) {
			Lg.e(TAG, "error", e);
			kernelVersion = "";
		}

		return kernelVersion;
	}

	public static List<String> getSensorNameList() {
		List<String> sensorNameList = new ArrayList<>();
		Application application = ApplicationUtil.getApplication();
		if (application == null) {
			return sensorNameList;
		}
		SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
		if (sensorList != null) {
			for (Sensor sensor : sensorList) {
				sensorNameList.add(sensor.getName());
			}
		}
		return sensorNameList;
	}

	public static String getBSSID() {
		Application application = ApplicationUtil.getApplication();
		if (application == null) {
			return "";
		}
		String bssid = "";
		WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
		// When Wi-Fi is off or unavailable, the result is an empty string.
		if (wifiManager == null || !wifiManager.isWifiEnabled()) {
			return bssid;
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) {
			bssid = "";
		} else {
			bssid = wifiInfo.getBSSID();
		}
		if (bssid == null) {
			bssid = "";
		} else {
			bssid = bssid.toLowerCase();
		}

		return bssid;
	}

	/**
	 * From Lollipop on, the full supported list is returned; older devices give the primary and
	 * secondary ABI fields.
	 */
	public static List<String> getSupportedABIList() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				? Arrays.asList(Build.SUPPORTED_ABIS)
				: Arrays.asList(Build.CPU_ABI, Build.CPU_ABI2);

	}



	/**
	 * Ten seconds in milliseconds, measured on the elapsedRealtime clock.
	 */
	private static final int CELL_EXPIRED_TIME = 10 * 1000;
	private static CellInfo sCellInfo;
	private static long sCellLastTime;

	/**
	 * Returns the cached cell while it is fresh. Otherwise it queries TelephonyManager and
	 * refreshes the cache. With no application or no location permission it returns null and
	 * leaves the cache as it was.
	 */
	@Nullable
	public static CellInfo getCellInfo() {
		CellInfo cellInfo = null;
		if (!isCellExpired()) {
			cellInfo = sCellInfo;
		} else {
			final Application application = ApplicationUtil.getApplication();
			if (application == null) {
				return cellInfo;
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
					application.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				cellInfo = new CellInfo();
				TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
				String operator = tm.getNetworkOperator();
				// The operator string puts the MCC first, so "310260" gives mcc "310" and mnc
				// "260". Strings shorter than four characters leave both unset.
				if (operator != null && operator.length() >= 4) {
					cellInfo.mcc = operator.substring(0, 3);
					cellInfo.mnc = operator.substring(3);
				}
				CellLocation cellLocation = tm.getCellLocation();
				// GSM fills cid and lac directly. CDMA maps the base station id and network id
				// into the same fields, and other location types leave the defaults.
				if (cellLocation instanceof GsmCellLocation) {
					cellInfo.cid = ((GsmCellLocation) cellLocation).getCid();
					cellInfo.lac = ((GsmCellLocation) cellLocation).getLac();
				} else if (cellLocation instanceof CdmaCellLocation) {
					cellInfo.cid = ((CdmaCellLocation) cellLocation).getBaseStationId();
					cellInfo.lac = ((CdmaCellLocation) cellLocation).getNetworkId();
				}
				sCellInfo = cellInfo;
				sCellLastTime = SystemClock.elapsedRealtime();
				cellInfo = sCellInfo;
			}
		}
		return cellInfo;
	}


	private static boolean isCellExpired() {
		// A zero timestamp means nothing has been fetched yet, so the first call always queries.
		return sCellLastTime == 0 ||
				SystemClock.elapsedRealtime() - sCellLastTime >= CELL_EXPIRED_TIME;
	}

}
