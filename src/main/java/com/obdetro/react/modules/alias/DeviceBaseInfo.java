/*
 * Registers and removes an alias for this device on a remote device-info service, retrying until
 * the server answers with success. setAlias and unsetAlias each create a RequestRetryManager for
 * their own endpoint, cancelling the previous manager of the same kind, so only the latest bind
 * and the latest unbind keep running. Both share the mCallBack retry policy and build the JSON
 * body lazily in a RequestFactory from the pid, the current gid, the alias and a timestamp. Both
 * managers are cancelled when the React instance is destroyed.
 */
package com.obdetro.react.modules.alias;

import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obdetro.react.utils.JsonUtils;
import com.obdetro.react.utils.RequestRetryManager;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.core.StringUtils;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DeviceBaseInfo extends ReactContextBaseJavaModule {
	private static final String TAG = "DeviceBaseInfo";
	/**
	 * 5 * 60 * 1000 = 300000 ms, passed as the time argument to both retry managers.
	 */
	private static final long REQUEST_TIME = 5 * 60 * 1000L;
	private RequestRetryManager mRequestRetryManager;
	private RequestRetryManager mUnBindRetryManager;

	/**
	 * The production or test endpoint is fixed once, when the class loads, from
	 * GlobalEnv.isProduct().
	 */
	private static final String ALIAS_URL = GlobalEnv.isProduct() ? "https://ms.prod.example/device-base-info/baseInfo/bind" : "http://ms.test.example/device-base-info/baseInfo/bind";
	private static final String NEW_UNBIND_URL = GlobalEnv.isProduct() ? "https://ms.prod.example/device-base-info/baseInfo/unbind" : "http://ms.test.example/device-base-info/baseInfo/unbind";
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Every IO failure and every non-2xx response triggers a retry; only a successful response
	 * stops the loop.
	 */
	private RequestRetryManager.RetryPolicy mCallBack = new RequestRetryManager.RetryPolicy() {
		@Override
		public boolean shouldRetry(Call call, IOException exception) {
			return true;
		}

		@Override
		public boolean shouldRetry(Call call, Response response) throws IOException {
			if (response.isSuccessful()) {
				try {
					// Reading the body consumes it. A failure while reading is only logged, and
					// the response still counts as success.
					Logger.debug(TAG, "响应code:200 ====== body:" + response.body().string());
				} catch (Exception e) {
					Logger.debug(TAG, "error", e);
				}
				return false;
			}
			return true;
		}
	};

	public DeviceBaseInfo(ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public String getName() {
		return "RNXDeviceBaseInfoManager";
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void onCatalystInstanceDestroy() {
		super.onCatalystInstanceDestroy();
		// Cancelling here stops pending retries from outliving the bridge.
		if (mRequestRetryManager != null) {
			mRequestRetryManager.cancel();
		}
		if (mUnBindRetryManager != null) {
			mUnBindRetryManager.cancel();
		}
	}

	@ReactMethod
	public void setAlias(final String alias) {
		// A null or empty alias is ignored and no request is sent.
		if (TextUtils.isEmpty(alias)) {
			Logger.warn(TAG, "alias is empty");
			return;
		}

		// A new bind replaces any earlier one; the old manager is cancelled first so two bind
		// loops never run at once.
		if (mRequestRetryManager != null) {
			mRequestRetryManager.cancel();
			mRequestRetryManager = null;
		}
		// The timestamp is taken once, so every retry of this bind sends the same time value.
		final Date date = new Date();
		mRequestRetryManager = new RequestRetryManager(OkHttpClientProvider.getClient(), REQUEST_TIME, mCallBack, new RequestRetryManager.RequestFactory() {
					@Override
					public Request createRequest() {
						Request request;
						// The gid is read on every createRequest call, so a later retry can pick
						// up a gid that was empty earlier.
						GidHelper instance = GidHelper.getInstance(getReactApplicationContext());
						String gid = instance.getGid();
						if (StringUtils.nullToEmpty(gid).equals("")) {
							// With no gid there is nothing to send, so the factory hands the
							// manager null.
							request = null;
						} else {
							String pid = GlobalEnv.getPid();
							String json = JsonUtils.toJsonString(new AliasBean(pid, gid, alias, date.getTime()));
							RequestBody body = RequestBody.create(JSON, json);
							Logger.debug(TAG, "请求参数：" + json);
							request = new Request.Builder()
									.url(ALIAS_URL)
									.post(body)
									.build();
						}
						return request;
					}
				});
		mRequestRetryManager.start();
	}

	@ReactMethod
	public void unsetAlias(final String alias) {
		if (TextUtils.isEmpty(alias)) {
			Logger.warn(TAG, "alias is empty");
			return;
		}
		unBindNewPush(alias);
	}

	private void unBindNewPush(String alias) {
		// Cancelling the previous unbind keeps a single unbind loop running; the field is
		// reassigned just below.
		if (mUnBindRetryManager != null) {
			mUnBindRetryManager.cancel();
		}
		// As in setAlias, one timestamp is shared by all retries of this unbind.
		final long time = System.currentTimeMillis();
		mUnBindRetryManager = new RequestRetryManager(OkHttpClientProvider.getClient(), REQUEST_TIME, mCallBack, new RequestRetryManager.RequestFactory() {
				@Override
				public Request createRequest() {
					Request request;
					String gid = GidHelper.getInstance(getReactApplicationContext()).getGid();
					// This is the same empty-or-null gid test as in setAlias, written with
					// TextUtils.
					if (TextUtils.isEmpty(gid)) {
						request = null;
					} else {
						String pid = GlobalEnv.getPid();
						String json = JsonUtils.toJsonString(new AliasBean(pid, gid, alias, time));
						RequestBody body = RequestBody.create(JSON, json);
						Logger.debug(TAG, "请求参数：" + json);
						request = new Request.Builder()
								.url(NEW_UNBIND_URL)
								.post(body)
								.build();
					}
					return request;
				}
			});
		mUnBindRetryManager.start();
	}
}
