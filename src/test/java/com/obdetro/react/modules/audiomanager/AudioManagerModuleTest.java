/*
 * Checks the audio module against Robolectric's audio manager for the music stream: a volume it
 * sets reads back the same, and the maximum it reports matches the system service's.
 */
package com.obdetro.react.modules.audiomanager;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerModuleTest {

    @Test
    public void volumeSetIsVolumeRead() {
        AudioManagerModule module = new AudioManagerModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        module.setVolume(AudioManager.STREAM_MUSIC, 4);
        Answer volume = new Answer();
        // The volume comes back as the first argument of the answer, so it is compared with the
        // value that was set.
        module.getVolume(AudioManager.STREAM_MUSIC, volume);
        assertEquals(4, volume.value());
        Answer max = new Answer();
        module.getMaxVolume(AudioManager.STREAM_MUSIC, max);
        // The expected maximum comes from the same system service, so the test does not depend on
        // the shadow's default.
        assertEquals(((AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE))
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC), max.value());
    }
}
