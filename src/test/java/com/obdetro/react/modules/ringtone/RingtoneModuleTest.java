/*
 * Checks that RingtoneModule.playRingWithURL downloads a ring from a local loopback HTTP server
 * into the app's private "media" directory and resolves with "succ", and that a URL the server
 * cannot serve is rejected with the response code in the message. The download finishes off the
 * test thread, so each promise is a Settled answer whose latch the test waits on before it
 * asserts.
 */
package com.obdetro.react.modules.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evsafen.sdk.utils.Md5Util;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RingtoneModuleTest {

    @Test
    public void aRingIsDownloadedIntoTheMediaDirectoryAndAMissingOneIsRefused() throws Exception {
        // Only "/ring.wav" is registered, so any other path on this server gets a 404, which the
        // second half of the test relies on.
        LoopbackServer server = new LoopbackServer()
                .answer("/ring.wav", 200, "RIFF");
        String base = "http://127.0.0.1:" + server.port();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        RingtoneModule module = new RingtoneModule(context);

        Answer played = settled();
        module.playRingWithURL(base + "/ring.wav", played);
        ((Settled) played).await();
        assertEquals("succ", played.value());
        // The stored file is named by the MD5 hex of the full URL, so the same URL always maps to
        // the same file in the media directory.
        File file = new File(context.getDir("media", Context.MODE_PRIVATE), Md5Util.md5Hex(base + "/ring.wav"));
        assertTrue(file.isFile());

        Answer missing = settled();
        module.playRingWithURL(base + "/none.wav", missing);
        ((Settled) missing).await();
        // "/none.wav" has no registered answer, so the 404 status ends up in the rejection
        // message.
        assertEquals("Wrong response code 404", missing.message);
        server.stop();
    }

    private static Answer settled() {
        return new Settled();
    }

    /**
     * An Answer that also counts a latch down on either outcome, so the test can block until the
     * module has resolved or rejected.
     */
    private static class Settled extends Answer {
        private final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void resolve(Object value) {
            super.resolve(value);
            done.countDown();
        }

        @Override
        public void reject(String code, String message) {
            super.reject(code, message);
            done.countDown();
        }

        /**
         * Waits at most five seconds and then returns either way; if the answer never settled, the
         * assertion that follows is what fails.
         */
        void await() throws InterruptedException {
            done.await(5, TimeUnit.SECONDS);
        }
    }
}
