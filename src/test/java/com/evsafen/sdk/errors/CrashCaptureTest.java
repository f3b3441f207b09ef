/*
 * Checks crash capture. Calling the installed default uncaught-exception handler must write one
 * crash record that contains the message and start a send service with that file's path. Running
 * that service with the build set to the non-production environment must send the record, which a
 * loopback server catches through a JVM-wide proxy.
 */
package com.evsafen.sdk.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evsafen.BuildEnvConfig;
import com.evsafen.sdk.errors.util.CrashFileUtils;
import com.evsafen.sdk.tinker.BaseApplication;
import com.obdetro.react.modules.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ProxySelector;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CrashCaptureTest {

    @Test
    public void uncaughtExceptionIsRecordedAndSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The thread is never started; it only gives the report a thread to name.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread("worker"), new IllegalStateException("boom-42"));

        File[] records = CrashFileUtils.getLogDir(app).listFiles();
        // Exactly one record, so no earlier crash file may be left in the log directory.
        assertEquals(1, records.length);
        assertTrue(new Scanner(records[0], "UTF-8").useDelimiter("\\A").next().contains("boom-42"));

        // the crash service sends to the test endpoint outside production; the JVM's proxy
        // setting routes it to a loopback server
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        LoopbackServer server = new LoopbackServer()
                .record("/", received, LoopbackServer.URI_LINE_AND_BODY, 200, null);
        // Every connection goes through the loopback server; the previous selector is kept so it
        // can be restored afterwards.
        ProxySelector old = server.proxyEveryConnection();
        BuildEnvConfig.buildEnv = 1; // GlobalEnv.BETA
        try {
            // Robolectric only records the started intent, so the test builds and runs the service
            // itself from that intent.
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals(records[0].getAbsolutePath(), sent.getStringExtra("file_path"));
            // startCommand with flags 0 and start id 1 triggers the send.
            Robolectric.buildService(CrashSendService.class, sent).create().startCommand(0, 1);
            String request = received.poll(10, TimeUnit.SECONDS);
            assertTrue(request, request.contains("crash-report-dev.example/crashPlatform/client/v2/report"));
            assertTrue(request, request.contains("boom-42"));
        } finally {
            // Both globals are restored so that later tests see production and direct connections.
            BuildEnvConfig.buildEnv = 0; // GlobalEnv.PRODUCT
            ProxySelector.setDefault(old);
            server.stop();
        }
    }
}
