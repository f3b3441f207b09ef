/*
 * Checks that AudioRecognizer accepts 3200 zero bytes and reports the engine's answer to its
 * listener only when the main looper runs. startRecognition returns CODE_0, and no error is seen
 * until the looper is idled. After that there is exactly one error, whose message ends with
 * CODE_20005's value. destroy must succeed and clear the language parameter, and
 * ImageRecognizer.getInstance must return null.
 */
package com.iflytek.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioRecognizerTest {

    @Test
    public void recognitionReportsItsResultCodesOnTheMainThread() {
        Context context = RuntimeEnvironment.getApplication();
        final List<SpeechError> errors = new ArrayList<>();
        AudioRecognizer recognizer = new AudioRecognizer(context);
        recognizer.setParameter("language", "zh_cn");

        int code = recognizer.startRecognition(new byte[3200], new RecognizerListener() {
            @Override
            public void onEvent(int volume, Bundle data) {
            }

            @Override
            public void onData(byte[] data) {
            }

            @Override
            public void onError(SpeechError error) {
                errors.add(error);
            }
        });

        assertEquals(ResultCodes.CODE_0, code);
        // the engine's answer is handed to the listener through the main looper
        assertTrue(errors.isEmpty());
        // The error is posted rather than delivered inside startRecognition, and idling the looper
        // hands it over.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().endsWith(String.valueOf(ResultCodes.CODE_20005)));

        assertTrue(recognizer.destroy());
        // The parameter set before recognition is gone after destroy, so getParameter gives null.
        assertNull(recognizer.getParameter("language"));
        // without the SDK's environment there is no image recognizer
        assertNull(ImageRecognizer.getInstance(context, null));
    }
}
