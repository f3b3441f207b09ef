/*
 * Plays a short keypress sound and a bundled beep tone for the app. One instance is built from the
 * first non-null Context and kept; its constructor calls refreshRingerMode, which reads the ringer
 * mode into the silent flag and loads the beep as a Ringtone. playSoundEffect obeys that flag.
 * playRingtone ignores the flag but stays quiet during a call or while the tone is already
 * playing.
 */
package com.obdetro.react.modules.sysutils;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.facebook.react.R;

public class SoundEffectPlayer {

    private static SoundEffectPlayer instance = null;

    private AudioManager audioManager;

    private Context context;

    /**
     * True whenever the ringer is not in normal mode, for example vibrate or silent, and set only
     * by refreshRingerMode.
     */
    private boolean silent;

    private Ringtone ringtone;

    private final float unsetLevel = -1.0f;


    private SoundEffectPlayer(Context context) {
        this.context = context;
        refreshRingerMode();
    }

    public void refreshRingerMode(){
        if(null == audioManager){
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // The ringer mode is read only here, so a change made after the last refresh goes unseen
        // until refreshRingerMode is called again.
        silent = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        
        //加载提示音
        loadRingtone();
    }

    /**
     * The first non-null context wins and later contexts are ignored; with a null context and no
     * instance yet, null is returned.
     */
    public static SoundEffectPlayer getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new SoundEffectPlayer(context);
        }
        return instance;
    }

    public void playSoundEffect() {

        if (audioManager == null) {
            refreshRingerMode();
        }
        if (!silent) {
            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 1f);
        }
    }

    private void loadRingtone() {
        // Builds an android.resource URI from the package name and the raw resource id of the beep
        // file.
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.beep);
        ringtone = RingtoneManager.getRingtone(context, soundUri);
    }
    
    public void playRingtone(){
        if(isInCall() || ringtone.isPlaying()){
            return;
        }
        ringtone.play();
    }
    
    public void stopRingtone(){
        if(ringtone.isPlaying()){
            ringtone.stop();
        }
    }
    
    private boolean isInCall(){
        TelephonyManager tm = (TelephonyManager)context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        int state = tm.getCallState();
        // Any state other than idle, meaning ringing or off-hook, counts as being in a call.
        return state != TelephonyManager.CALL_STATE_IDLE;
    }
}
