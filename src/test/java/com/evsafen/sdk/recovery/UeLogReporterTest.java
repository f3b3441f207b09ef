package com.evsafen.sdk.recovery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obdetro.react.modules.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ProxySelector;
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
}
