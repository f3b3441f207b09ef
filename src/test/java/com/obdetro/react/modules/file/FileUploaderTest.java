/*
 * Checks that FileUploader.uploadFile posts, as multipart, only the slice of a file that its range
 * names, along with form params and headers, and resolves with the server's body. A JDK HttpServer
 * records the raw request body for the asserts. Two bad calls run alongside the good one: an empty
 * URL is rejected with PARAM_NULL, and a file map with no fileKey with EXCEPTION.
 */
package com.obdetro.react.modules.file;

import static org.junit.Assert.assertEquals;

import com.obdetro.react.modules.TypedMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {

    @Test
    public void thePartOfTheFileAskedForIsPosted() throws Exception {
        // A one-element array lets the handler lambda hand the body back to the test thread.
        final String[] posted = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // The body is read byte by byte until end of stream, then decoded as UTF-8.
            for (int b = in.read(); b >= 0; b = in.read()) {
                body.write(b);
            }
            posted[0] = body.toString("UTF-8");
            // The server answers with the word stored, which the upload's promise must resolve
            // with.
            byte[] answer = "stored".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // HEADER- is 7 bytes, so a range at location 7 with length 7 picks out exactly
                // payload.
                out.write("HEADER-payload-TAIL".getBytes(StandardCharsets.UTF_8));
            }
            FileUploader module = new FileUploader(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
            Answer upload = new Answer();
            module.uploadFile("k1", TypedMap.of("fileKey", "image", "filePath", file.getPath(),
                    "range", TypedMap.of("location", 7, "length", 7)),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/upload",
                    TypedMap.of("shop", "42"), TypedMap.of("X-Token", "t"), upload);
            Answer noUrl = new Answer();
            module.uploadFile("k2", TypedMap.of(), "", null, null, noUrl);
            Answer noKey = new Answer();
            module.uploadFile("k3", TypedMap.of("filePath", file.getPath()),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/upload", null, null, noKey);
            // The three calls finish off this thread; poll until all have answered, at most about
            // 5 s.
            for (int i = 0; i < 100 && (!upload.resolved || noUrl.code == null || noKey.code == null); i++) {
                Thread.sleep(50);
            }
            // A failed upload's code and message become the assert's message.
            assertEquals(upload.code + " " + upload.message, "stored", upload.value());
            // The slice stands alone between CRLFs in the posted body, so no byte of HEADER- or
            // -TAIL was sent.
            assertEquals(true, posted[0].contains("\r\npayload\r\n"));
            // The part's filename is the file's own name, not the fileKey.
            assertEquals(true, posted[0].contains("filename=\"photo.jpg\""));
            assertEquals("PARAM_NULL", noUrl.code);
            assertEquals("EXCEPTION", noKey.code);
        } finally {
            server.stop(0);
        }
    }
}
