/*
 * Checks that UELogModule writes each JS log record to a file and that the file's contents are
 * posted to the upload endpoint every log interval. A record over one megabyte is never sent
 * whole; in its place the upload carries an "uelog_logsize_exceed1M" report cut to its first 200
 * characters.
 */
package com.obdetro.react.modules.uelog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.evsafen.sdk.certificate.ConfigCenterTest;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.LoopbackServer;
import com.obdetro.react.modules.TypedMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UELogModuleTest {

    @Test
    public void aLogFromJsIsUploadedAndAnOversizedOneIsDropped() throws Exception {
        final BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
        LoopbackServer server = new LoopbackServer()
                .record("/uelog/logging/upload", uploads, LoopbackServer.BODY, 200, null);
        // Points the config center at the loopback server, so the module's upload address resolves
        // to it.
        ConfigCenterTest.redirectTo(server.port());
        try {
            UELogModule module = new UELogModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
            // 1,048,576 characters plus "huge-end" puts the record just past one megabyte, so it
            // takes the oversized path.
            char[] huge = new char[1024 * 1024];
            Arrays.fill(huge, 'x');
            module.sendLog(TypedMap.of("event", "huge", "text", new String(huge) + "huge-end"));
            module.sendLog(TypedMap.of("event", "tap-7"));

            // each log interval the log file is posted: the small record goes out, the oversized
            // one (sent first) is only reported by its first 200 characters
            StringBuilder sent = new StringBuilder();
            // One upload may not carry both records, so bodies are joined until the small record
            // and the oversize report have both appeared.
            while (sent.indexOf("\"event\":\"tap-7\"") < 0 || sent.indexOf("uelog_logsize_exceed1M") < 0) {
                // Each wait is bounded at 30 seconds, so a missing upload fails the assertion
                // below rather than hanging.
                String upload = uploads.poll(30, TimeUnit.SECONDS);
                assertNotNull("no further upload", upload);
                sent.append(upload);
            }
            // "huge-end" sits past the first 200 characters, so finding it would mean the whole
            // oversized record went out.
            assertFalse(sent.indexOf("huge-end") >= 0);
        } finally {
            server.stop();
        }
    }
}
