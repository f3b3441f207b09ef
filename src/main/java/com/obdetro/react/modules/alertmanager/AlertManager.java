/*
 * Shows native dialogs that JavaScript asks for by a numeric id, and lets JavaScript close them
 * again by that id. alert converts the action list to JSON, then moves to the UI thread, where
 * showAlert builds an UpdateDialog on the current activity and records it in dialogMap. A button
 * click removes the entry and passes the chosen index to the callback. hidden looks the id up,
 * removes it, and dismisses the dialog if its activity is still alive, settling the promise with
 * the outcome.
 */
package com.obdetro.react.modules.alertmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.UiThreadUtil;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.update.BaseDialog;
import com.evsafen.sdk.update.UpdateDialog;
import com.evsafen.sdk.utils.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertManager extends ReactContextBaseJavaModule {

	/**
	 * Maps each caller id to weak references to its dialog and activity. A collected dialog or
	 * activity makes the entry count as missing in hidden. Reusing an id overwrites the earlier
	 * entry.
	 */
	SparseArray<Pair<WeakReference<UpdateDialog>, WeakReference<Activity>>> dialogMap = new SparseArray<>();

	public AlertManager(ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public String getName() {
		return "RNXAlertManager";
	}

	@ReactMethod
	public void alert(final int id, final String title, final String txt, ReadableArray actions,
			final Callback callback) {

		// The ReadableArray is converted on the calling thread, so the runnable only captures
		// plain JSON.
		final JSONArray jsonArray = Arguments.toJsonObject(actions);
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The activity is read when the runnable runs, not when alert was called.
				final Activity activity = getCurrentActivity();
				showAlert(id, title, txt, jsonArray, callback, activity);
			}
		});
	}

	@SuppressLint("NewApi")
	private void showAlert(final int id,String title, String txt, JSONArray actions, final Callback callback,
			Activity activity) {
		// The method returns before any dialog exists, so in this case the callback is never
		// invoked.
		if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
			Logger.error(getName(), "showDialog error");
			return;
		}
		UpdateDialog.Builder builder = new UpdateDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(txt);

		try {
			// With zero or one action there is a single acknowledge button, and clicking it always
			// reports index 0. With zero actions the built-in default label is used.
			if (actions.length() <= 1) {
				String text = "知道了";
				if (actions.length() == 1) {
					text = actions.getJSONObject(0).getString("text");
				}
				builder.setOneButton(text, new BaseDialog.DialogListeners.AcknowledgeListener() {
					@Override
					public void onClick() {
						dialogMap.remove(id);
						callback.invoke(0);
					}
				});
			} else {
				// Only the first two actions are used. For example, three untyped actions [A, B,
				// C] give A as positive with index 0, B as negative with index 1, and C is
				// dropped.
				for (int i = 0, n = Math.min(actions.length(), 2); i < n; i++) {
					final int index = i;
					JSONObject item = actions.getJSONObject(i);
					String type = item.optString("type");
					if (TextUtils.isEmpty(type)) {
						// A missing type is derived from position, so the first item becomes the
						// action button and the second the cancel button.
						type = i == 0 ? "positive" : "negative";
					}
					if ("positive".equals(type)) {
						builder.setActionButton(item.getString("text"), new BaseDialog.DialogListeners.ConfirmListener() {
							@Override
							public void onClick() {
								dialogMap.remove(id);
								// The callback gets the item's position in the array, not its
								// type.
								callback.invoke(index);
							}
						});
					}
					if ("negative".equals(type)) {
						builder.setCancelButton(item.getString("text"), new BaseDialog.DialogListeners.AcknowledgeListener() {
							@Override
							public void onClick() {
								dialogMap.remove(id);
								callback.invoke(index);
							}
						});
					}
				}
			}
		} catch (JSONException e) {
			// A malformed action, such as one without "text", aborts the whole alert: nothing is
			// shown and the callback never fires.
			Logger.warn(getName(), ThrowableStringifier.stringify(e));
			return;
		}

		UpdateDialog dialog = builder.create();
		// The dialog cannot be cancelled, so only a button or hidden can close it; both remove the
		// map entry.
		dialog.setCancelable(false);
		dialog.show();
		dialogMap.put(id, new Pair<>(new WeakReference<>(dialog), new WeakReference<>(activity)));
	}

	@ReactMethod
	@SuppressLint("NewApi")
	public void hidden(final int id, final Promise promise) {
		final Pair<WeakReference<UpdateDialog>, WeakReference<Activity>> pair = dialogMap.get(id);
		// Code "1001" covers three cases: an unknown id, an id whose entry was already removed,
		// and a dialog or activity that has been collected.
		if (pair == null || pair.first.get() == null || pair.second.get() == null) {
			promise.reject("1001", "can't find id " + id);
			return;
		}

		// The entry is removed before the activity check, so after any outcome a second hidden
		// call for the same id rejects with "can't find".
		dialogMap.remove(id);
		Activity activity = pair.second.get();
		if (activity.isDestroyed() || activity.isFinishing()) {
			promise.reject("1001", "activity is finished " + id);
			return;
		}
		UpdateDialog dialog = pair.first.get();
		// A dialog that exists but is not showing rejects with "1002" instead of resolving.
		if (dialog.isShowing()) {
			dialog.dismiss();
			promise.resolve("succ");
		} else {
			promise.reject("1002", "not showing");
		}
	}

}
