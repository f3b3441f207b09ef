/*
 * Holds one app-wide screen-bright wake lock that callers turn on and off and can query. The
 * PowerManager and lock are created on the first acquire and dropped on release, so each on/off
 * cycle builds a fresh lock.
 */
package com.obdetro.react.modules.sysutils;

import android.content.Context;
import android.os.PowerManager;

public class ScreenWakeLock {

	/**
	 * volatile plus the second null check inside the lock keeps two threads from each building an
	 * instance.
	 */
	private static volatile ScreenWakeLock instance = null;
	private boolean screenOnHeld = false;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	public static ScreenWakeLock getInstance() {
		if (instance == null) {
			synchronized (ScreenWakeLock.class) {
				if (instance == null) {
					instance = new ScreenWakeLock();
				}
			}
		}
		return instance;
	}

	public void acquireScreenOn(Context context) {
		if (null == context) {
			return;
		}
		if (powerManager == null) {
			powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "screenon");
			// Not reference-counted, so any number of acquire calls is undone by one release.
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
		screenOnHeld = true;
	}

	public void releaseScreenOn() {
		// Release only acts while the lock is held, so calling it when already off leaves the
		// state unchanged.
		if (powerManager != null && wakeLock!=null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
			powerManager=null;
			screenOnHeld = false;
		}
	}
	
	public boolean isScreenOnHeld(){
		return screenOnHeld;
	}
}
