/*
 * Exercises SysUtilsModule against Robolectric shadows. Screen brightness is read and written
 * through the current activity and is refused without one. A sound effect is played through a
 * media player but held back during a call. An APK is installed through an intent started in a new
 * task. Keeping the screen on uses one wake lock that a single call releases.
 */
package com.obdetro.react.modules.sysutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.facebook.react.R;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SysUtilsModuleTest {

    @Test
    public void thePageBrightnessIsSetAndReadBackButNeedsAPage() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        SysUtilsModule module = new SysUtilsModule(context);
        Answer noPage = new Answer();
        module.getScreenBrightness(noPage);
        // The brightness read runs on the main looper, so the answer settles only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        // With no resumed activity the read is rejected with "not attached activity".
        assertEquals("not attached activity", noPage.message);

        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        // The value set here is read back unchanged as 51 below.
        module.setScreenBrightness(51, new Answer());
        Answer level = new Answer();
        module.getScreenBrightness(level);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51, level.value());
    }

    @Test
    public void theBeepIsPlayedButNotDuringACall() {
        Application app = RuntimeEnvironment.getApplication();
        // A resource URI for the beep shipped in React's raw resources, which is the media the
        // module plays for "beep".
        Uri beep = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.beep);
        // the beep is the only media Robolectric's player can open here: its player is the ringtone's
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, beep), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects every player the shadow creates, so the test can see whether the module's
        // player started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Robolectric's ring volume is 0, and a ringtone on a muted ring stream stays silent
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        SysUtilsModule module = new SysUtilsModule(new ReactApplicationContext(app));
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

        // With the phone off-hook, the player exists but must not start.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        module.playSoundEffect("beep");
        assertEquals(1, players.size());
        assertFalse(players.get(0).isPlaying());

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        module.playSoundEffect("beep");
        // Once the call state is idle, the same first player is started rather than a new one
        // being asserted.
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void anApkIsInstalledFromANewTaskWithoutAPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SysUtilsModule module = new SysUtilsModule(new ReactApplicationContext(app));
        // The "cache" location points the module at the external cache directory, so the APK has
        // to exist there.
        assertTrue(new File(app.getExternalCacheDir(), "app.apk").createNewFile());
        Answer answer = new Answer();
        module.installAPP("app.apk", "cache", answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("succ", answer.value());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // Started from an application context with no page, the install intent needs
        // FLAG_ACTIVITY_NEW_TASK or starting it would fail.
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theScreenKeptOnTwiceIsLetGoAtOnce() {
        SysUtilsModule module = new SysUtilsModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        module.setIdleTimerDisabled(true, new Answer());
        module.setIdleTimerDisabled(true, new Answer());
        module.setIdleTimerDisabled(false, new Answer());
        // The wake lock is not counted per call: one false releases it after two true calls.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
