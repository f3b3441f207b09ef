/*
 * Bridges the app's foreground/background state to JavaScript. A callback registered with
 * AppStateUtil in initialize and removed in onCatalystInstanceDestroy emits an
 * "RNXAppStateDidChange" device event on each transition, and getCurrentAppState answers a one-off
 * query. Both paths build the same single-key map, whose "app_state" value is "active" or
 * "background".
 */
package com.obdetro.react.modules.appstate;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evsafen.sdk.utils.AppStateUtil;

public class RNXAppStateModule extends ReactContextBaseJavaModule {
	public static final String CLASS_NAME = "RNXAppState";

	public static final String APP_STATE_BACKGROUND = "background";
	public static final String APP_STATE_ACTIVE = "active";

	/**
	 * Held in a field so the same instance given to addCallback can later be given to
	 * removeCallback on teardown.
	 */
	private AppStateUtil.AppStateCallback mAppState = new AppStateUtil.AppStateCallback() {
		@Override
		public boolean onBackground() {
			sendAppStateChangeEvent(false);
			return false;
		}

		@Override
		public boolean onForeground() {
			sendAppStateChangeEvent(true);
			return false;
		}
	};

	public RNXAppStateModule(ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@ReactMethod
	public void getCurrentAppState(Callback success, Callback err) {
		// Only the success callback is used; err is never invoked.
		success.invoke(createAppStateEventMap(AppStateUtil.isForeground()));
	}

	@Override
	public String getName() {
		return CLASS_NAME;
	}

	@Override
	public void initialize() {
		super.initialize();
		AppStateUtil.addCallback(mAppState);
	}

	@Override
	public void onCatalystInstanceDestroy() {
		super.onCatalystInstanceDestroy();
		AppStateUtil.removeCallback(mAppState);
	}

	private WritableMap createAppStateEventMap(boolean appActive) {
		WritableMap appState = Arguments.createMap();
		// Example: isForeground() returning true gives {app_state: "active"}, and false gives
		// {app_state: "background"}.
		appState.putString("app_state", appActive ? APP_STATE_ACTIVE : APP_STATE_BACKGROUND);
		return appState;
	}

	private void sendAppStateChangeEvent(boolean appActive) {
		getReactApplicationContext()
				.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
				.emit("RNXAppStateDidChange", createAppStateEventMap(appActive));
	}
}
