/*
 * Exposes Android stream volume to JavaScript: getMaxVolume and getVolume resolve a promise with
 * the AudioManager value for the given stream type, and setVolume writes a new index.
 */
package com.obdetro.react.modules.audiomanager;

import android.content.Context;
import android.media.AudioManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AudioManagerModule extends ReactContextBaseJavaModule {

	private AudioManager mAudioManager;

	@Override
	public String getName() {
		return "AudioManagerModule";
	}

	public AudioManagerModule(ReactApplicationContext reactContext) {
		super(reactContext);
		mAudioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
	}

	@ReactMethod
	public void getMaxVolume(int streamType, Promise promise) {
		promise.resolve(mAudioManager.getStreamMaxVolume(streamType));
	}

	@ReactMethod
	public void getVolume(int streamType, Promise promise) {
		promise.resolve(mAudioManager.getStreamVolume(streamType));
	}

	@ReactMethod
	public void setVolume(int streamType, int index) {
		// Flags of 0 set no AudioManager flags, so no volume UI is requested; the index is passed
		// through without being checked against getMaxVolume.
		mAudioManager.setStreamVolume(streamType, index, 0);
	}
}
