/*
 * Runs the native update flow against an in-process server. The update check is answered with a
 * message, a download address on the same server and the MD5 of the apk text, and any path ending
 * in .apk returns that text. The test waits for UpdateDialog to show the message, clicks its
 * action, and then waits for an install intent. It pumps the main looper between sleeps because
 * the network work runs on other threads.
 */
package com.evsafen.sdk.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.utils.Md5Util;
import com.garronix.customer.android.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void updateCheckShowsTheDialogAndTheDownloadedApkIsInstalled() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String apk = "apk-content";
                String path = exchange.getRequestURI().getPath();
                // The address is built from the port the request came in on, so the download link
                // points back to this server whatever port was picked.
                String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
                byte[] body = (path.endsWith(".apk") ? apk
                        : "{\"ret\":true,\"status\":0,\"data\":{\"updateByNative\":true,\"updateMessage\":\"新版本\","
                        + "\"updateUrl\":\"" + base + "/app.apk\",\"checksum\":\"" + Md5Util.md5Hex(apk) + "\"}}")
                        .getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            com.evsafen.sdk.certificate.ConfigCenterTest.redirectTo(server.getAddress().getPort());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            UpdateUtil.checkUpdate(activity, "p", "v");
            Dialog dialog = null;
            // Runs up to 100 rounds of 50 ms. Each idle runs main looper work posted by the check,
            // and the latest dialog is read again.
            for (int i = 0; i < 100 && dialog == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                dialog = ShadowDialog.getLatestDialog();
            }
            assertTrue(dialog instanceof UpdateDialog);
            assertEquals("新版本", ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());

            // Permission to request package installs is granted before the click, so the flow can
            // reach the install step.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            dialog.findViewById(R.id.btn_dialog_action).performClick();
            Intent install = null;
            for (int i = 0; i < 100 && install == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                install = shadowOf(activity).getNextStartedActivity();
            }
            // The started intent must install a package and carry the apk MIME type.
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            server.stop(0);
        }
    }
}
