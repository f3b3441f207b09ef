/*
 * Entry points for screenshots of a whole activity or of a single, scroll or web view. Each one
 * fills a ScreenShotTools.ScreenShotOptions with the save path, save position and callback and
 * hands it to the matching ScreenShotTools method. An activity capture goes through a
 * screen-capture request, so its options are kept in one static slot keyed by request code and are
 * looked up later with findRequest. View captures first reject views that are invisible or not
 * measured to a positive size, and report ScreenShotFailed to the callback if one is given.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.graphics.RectF;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

public class ScreenShotUtil {

	/**
	 * Holds only the latest activity capture request, so starting another capture replaces it.
	 */
	private static Pair<Integer, ScreenShotTools.ScreenShotOptions> pendingRequest;

	public static void captureActivity(Activity activity,
									   ScreenShotTools.SavePosition savePosition,
									   String saveFileName,
									   ScreenShotCallback callback) {
		ScreenShotTools.ScreenShotOptions options = new ScreenShotTools.ScreenShotOptions();
		options.savePath = saveFileName;
		options.callback = callback;
		options.savePosition = savePosition;
		options.includeStatusBar = false;
		// The same request code is used for every activity capture, and findRequest compares
		// against it.
		options.requestCode = 0x00030d41;
		// Stored before the request is started, so the options can already be found when the
		// result is matched.
		pendingRequest = new Pair<>(options.requestCode, options);

		ScreenShotTools.requestScreenCapture(activity, options);
	}

	public static void captureView(View targetView, RectF size,
								   ScreenShotTools.SavePosition savePosition,
								   String saveFileName,
								   ScreenShotCallback callback) {

		// 过滤掉不可见的view
		if ((targetView.getVisibility() == View.INVISIBLE) ||
				(targetView.getMeasuredHeight() <= 0) ||
				(targetView.getMeasuredWidth() <= 0)) {

			// The callback is optional: with null, the rejection is silent and the method just
			// returns.
			if (callback != null) {
				callback.onError(ScreenShotTools.ErrorCode.ScreenShotFailed,
						"view is not visible or height \u3001 width <=0", null);
			}

			return;
		}

		ScreenShotTools.ScreenShotOptions options = new ScreenShotTools.ScreenShotOptions();
		options.savePath = saveFileName;
		options.callback = callback;
		options.savePosition = savePosition;
		// A null rect, as passed by captureViewToDefault, is handed on unchanged to
		// ScreenShotTools.
		options.cropRect = size;
		ScreenShotTools.captureView(targetView, options);
	}

	public static void captureScrollView(ScrollView targetView, boolean fullCapture,
								   ScreenShotTools.SavePosition savePosition,
								   String saveFileName,
								   ScreenShotCallback callback) {

		// 过滤掉不可见的view
		if ((targetView.getVisibility() == View.INVISIBLE) ||
				(targetView.getMeasuredHeight() <= 0) ||
				(targetView.getMeasuredWidth() <= 0)) {

			if (callback != null) {
				callback.onError(ScreenShotTools.ErrorCode.ScreenShotFailed,
						"view is not visible or height \u3001 width <=0", null);
			}

			return;
		}

		ScreenShotTools.ScreenShotOptions options = new ScreenShotTools.ScreenShotOptions();
		options.savePath = saveFileName;
		options.callback = callback;
		options.savePosition = savePosition;
		options.fullCapture = fullCapture;
		ScreenShotTools.captureScrollView(targetView, options);
	}

	public static void captureWebView(WebView targetView, boolean fullCapture,
										 ScreenShotTools.SavePosition savePosition,
										 String saveFileName,
										 ScreenShotCallback callback) {

		// 过滤掉不可见的view
		if ((targetView.getVisibility() == View.INVISIBLE) ||
				(targetView.getMeasuredHeight() <= 0) ||
				(targetView.getMeasuredWidth() <= 0)) {

			if (callback != null) {
				callback.onError(ScreenShotTools.ErrorCode.ScreenShotFailed,
						"view is not visible or height \u3001 width <=0", null);
			}

			return;
		}

		ScreenShotTools.ScreenShotOptions options = new ScreenShotTools.ScreenShotOptions();
		options.savePath = saveFileName;
		options.callback = callback;
		options.savePosition = savePosition;
		options.fullCapture = fullCapture;
		ScreenShotTools.captureWebView(targetView, options);
	}

	public static void captureActivityToDefault(Activity activity,
										ScreenShotCallback callback) {

		// Goes through captureActivity, so it also replaces any pending activity request.
		captureActivity(activity,
				ScreenShotTools.SavePosition.OnlySystemPhotoDirectory,
				null,
				callback);
	}

	public static void captureViewToDefault(View targetView,
											ScreenShotCallback callback) {
		// 过滤掉不可见的view
		if ((targetView.getVisibility() == View.INVISIBLE) ||
				(targetView.getMeasuredHeight() <= 0) ||
				(targetView.getMeasuredWidth() <= 0)) {

			if (callback != null) {
				callback.onError(ScreenShotTools.ErrorCode.ScreenShotFailed,
						"view is not visible or height \u3001 width <=0", null);
			}

			return;
		}

		// captureView runs the same visibility check again, so this early return gives the same
		// outcome one step sooner.
		captureView(targetView, null,
				ScreenShotTools.SavePosition.OnlySystemPhotoDirectory,
				null,
				callback);
	}

	public static ScreenShotTools.ScreenShotOptions findRequest(int requestCode) {
		// Returns null if no activity capture has been started yet, because
		// pendingRequest is still null.
		if (pendingRequest != null && requestCode == pendingRequest.first) {
			// Returns the stored options object itself, so changes made by the caller affect the
			// pending request.
			return pendingRequest.second;
		}
		return null;
	}

	/**
	 * Receives the outcome of a capture started here; the view checks above pass a null exception.
	 */
	public interface ScreenShotCallback {

		void onSuccess(String filePath);

		void onError(ScreenShotTools.ErrorCode errorCode, String message, Exception e);
	}
}
