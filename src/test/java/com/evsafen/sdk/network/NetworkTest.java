/*
 * Checks the app's shared HTTP client and the file downloader against a local server that answers
 * apk-bytes to every path. The client must use the app's DNS resolver and add the SDK headers,
 * which the handler records as the pid, the coordinate system, and whether gid and cell are
 * present. The downloader must save a fresh download. On a resumed download whose server ignores
 * Range, it must replace the partial bytes with the whole file.
 */
package com.evsafen.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.utils.Md5Util;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void appClientAddsTheSdkHeadersAndFileDownloaderSavesTheFile() throws Exception {
        final BlockingQueue<String> headers = new ArrayBlockingQueue<>(4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Each request leaves one line: two header values, then whether two other headers
                // are present at all.
                headers.offer(exchange.getRequestHeaders().getFirst("ws_pid") + ","
                        + exchange.getRequestHeaders().getFirst("ws_coordinate_system") + ","
                        + exchange.getRequestHeaders().containsKey("ws_gid") + ","
                        + exchange.getRequestHeaders().containsKey("ws_cell"));
                byte[] body = "apk-bytes".getBytes("UTF-8");
                // Every path gets a 200 with the same body and no Range support, which the resume
                // case relies on.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // HTTPDNS is on by default, so the app's client resolves through EvsafenDnsResolver
            assertTrue(OkHttpClientProvider.getClient().dns() instanceof EvsafenDnsResolver);
            Response response = OkHttpClientProvider.getClient()
                    .newCall(new Request.Builder().url(base + "/ping").build()).execute();
            assertEquals("apk-bytes", response.body().string());
            // Only the first request's headers are checked; the downloads add entries that are
            // never read.
            assertEquals("YOUR_PID,BD09,true,true", headers.poll(5, TimeUnit.SECONDS));

            final File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.apk");
            final BlockingQueue<String> done = new ArrayBlockingQueue<>(1);
            // Success or error lands in the done queue, so the test can wait on the background
            // download.
            FileDownloader.DownloadListener listener = new FileDownloader.DownloadListener() {
                @Override
                public void onSuccess(File file) {
                    done.offer("ok");
                }

                @Override
                public void onError(int code, String errMsg, Exception e) {
                    done.offer("error " + code + " " + errMsg);
                }
            };
            FileDownloader.getInstance().download(base + "/a.apk", target, listener);
            assertEquals("ok", done.poll(10, TimeUnit.SECONDS));
            assertEquals("apk-bytes", new String(Files.readAllBytes(target.toPath()), "UTF-8"));

            // an interrupted download left "apk-"; resuming asks for a Range the server ignores,
            // and its 200 carries the whole file, which replaces the partial bytes
            String url = base + "/b.apk";
            // The partial file sits under partial in the external files directory, named by the
            // MD5 hex of the URL, which is where the resumed download finds its earlier bytes.
            File partial = new File(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "partial"),
                    Md5Util.md5Hex(url));
            Files.write(partial.toPath(), "apk-".getBytes("UTF-8"));
            // The extra true asks for a resumed download.
            FileDownloader.getInstance().download(url, target, listener, true);
            assertEquals("ok", done.poll(10, TimeUnit.SECONDS));
            // The target holds exactly the server's body, not the partial bytes followed by it.
            assertEquals("apk-bytes", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        } finally {
            server.stop(0);
        }
    }
}
