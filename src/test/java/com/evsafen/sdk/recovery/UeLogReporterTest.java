/*
 * Tests two recovery paths. The first sends a reported exception through UeLogReporter to a
 * LoopbackServer that records each request's URI line and body, and checks that it arrived as a
 * multipart file part carrying the pid and the message. The second writes broken or stale marker
 * files for RecoveryModelManager. It checks that init survives them, and that a version change
 * clears the crash count without deleting other files.
 */
package com.evsafen.sdk.recovery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evsafen.sdk.SdkInitHelper;
import com.obdetro.react.modules.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UeLogReporterTest {

    @Test
    public void reportedExceptionIsUploadedAsAFilePart() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
        LoopbackServer server = new LoopbackServer()
                .record("/", received, LoopbackServer.URI_LINE_AND_BODY, 200, "{\"status\":0}");
        // the reporter's own connection: the JVM's proxy setting routes it to the loopback server
        ProxySelector old = server.proxyEveryConnection();
        try {
            // the upload address a beta build's start gives it
            UeLogReporter.init(RuntimeEnvironment.getApplication(), false);
            UeLogReporter.reportException("recovery_event", "crash-3");
            // Idling the main looper runs anything the reporter posted there. The request is then
            // awaited for up to 10 seconds, and poll returns null on timeout, which makes the next
            // assertion fail.
            shadowOf(Looper.getMainLooper()).idle();
            String request = received.poll(10, TimeUnit.SECONDS);
            assertTrue(request, request.startsWith("http://log-upload-beta.example/logging/upload?decode=0&gzip=0\n"));
            assertTrue(request, request.contains("name=\"file\"") && request.contains("\"pid\":\"YOUR_PID\"")
                    && request.contains("crash-3"));
        } finally {
            ProxySelector.setDefault(old);
            server.stop();
        }
    }

    @Test
    public void aBrokenMarkerOrAnUpgradeAfterCrashesStartsNormally() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File marker = new File(app.getFilesDir(), RecoveryModelManager.MARKER_FILE_NAME);
        // The flag is static, so it is reset in finally to keep it from leaking into other tests.
        SdkInitHelper.recoveryModelEnabled = true;
        try {
            // a marker cut short after its header, or before the entries its count promises
            Files.write(marker.toPath(), "--FILE_MAP--\n".getBytes("UTF-8"));
            // Neither truncated marker may throw; the test only needs both init calls to return.
            RecoveryModelManager.getInstance().init(app);
            Files.write(marker.toPath(), "--FILE_MAP--\n3\nrecovery_code_:_123456".getBytes("UTF-8"));
            RecoveryModelManager.getInstance().init(app);

            // three crashes counted for the old version: the new version starts afresh
            File kept = new File(app.getFilesDir(), "kept");
            Files.write(kept.toPath(), "data".getBytes("UTF-8"));
            // This marker holds two entries: a last version id of 1 and a crash count of 3. The
            // current build's version differs, so init must start normally and leave the unrelated
            // kept file in place.
            Files.write(marker.toPath(), "--FILE_MAP--\n2\nlast_vid_:_1\nnon_stop_crash_times_:_3".getBytes("UTF-8"));
            RecoveryModelManager.getInstance().init(app);
            assertTrue(kept.isFile());
            assertFalse(RecoveryModelManager.getInstance().isInRecoveryModel());
        } finally {
            SdkInitHelper.recoveryModelEnabled = false;
        }
    }
}
