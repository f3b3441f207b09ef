/*
 * Answers a one-off JavaScript request for battery level and charging status. getBatteryInfo
 * registers a receiver for the battery-changed broadcast and arms a one-second timeout on the main
 * handler. A per-call AtomicBoolean lets whichever of the two runs first settle the promise, so
 * the promise is settled at most once.
 */
package com.obdetro.react.modules.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class BatteryModule extends ReactContextBaseJavaModule {

	private static final String TAG = "BatteryModule";
	/**
	 * Static, so every instance shares the handler set by the latest constructor.
	 */
	private static Handler mHandler;

	public BatteryModule(ReactApplicationContext reactContext) {
		super(reactContext);
		mHandler = MainThreadHandler.getMainHandler();
	}

	@Override
	public String getName() {
		return "RNXBatteryManager";
	}

	@ReactMethod
	public void getBatteryInfo(final Promise promise) {
		// Shared by the timeout and the receiver; compareAndSet(false, true) succeeds for only one
		// of them, so a broadcast after the reject, or a timeout after the resolve, does nothing.
		final AtomicBoolean received = new AtomicBoolean(false);

		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);

		final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				if (received.compareAndSet(false, true)) {
					promise.reject("do not get the BatteryInfo");
				}
			}
		};
		// Unless a broadcast has won the flag within 1000 ms, the promise is rejected.
		mHandler.postDelayed(timeout, 1000);

		getReactApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
					// The timeout already rejected the promise, so this broadcast is ignored.
					if (!received.compareAndSet(false, true)) {
						return;
					}
					// Clears only this request's timeout from the shared main handler.
					mHandler.removeCallbacks(timeout); //取消EmptyPromise Reject任务

					// Missing extras fall back to level 0 and status BATTERY_STATUS_UNKNOWN; level
					// is sent raw, not scaled by EXTRA_SCALE.
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
							BatteryManager.BATTERY_STATUS_UNKNOWN);

					WritableMap map = Arguments.createMap();
					map.putInt("level", level);
					map.putInt("status", status);

					promise.resolve(map);

					Logger.info(TAG," level:" + String.valueOf(level) + " status:" + String.valueOf(status));
					// After resolving, the receiver unregisters itself so it handles only this one
					// reading.
					getReactApplicationContext().unregisterReceiver(this);
				}
			}
		}, ifilter);

	}
}
