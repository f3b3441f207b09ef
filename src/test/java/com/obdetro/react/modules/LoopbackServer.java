/*
 * Serves fixed answers on a loopback port through the JDK HttpServer. Contexts are added per path,
 * each answering one status and body, and a recording context first queues an entry for each
 * request. Tests send traffic to it in one of two ways. One is to replace the JVM-wide proxy
 * selector. The other is to add an interceptor to the app's OkHttp client provider that rewrites
 * every non-loopback host to this port. Build the server, add its answers, point traffic at it,
 * and call stop when done.
 */
package com.obdetro.react.modules;

import com.evsafen.sdk.utils.OkHttpClientProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;

/**
 * A web server on 127.0.0.1 at a free port, started: a path given no answer is answered 404,
 * a path given one answers it (the paths below it too), and a recording path also puts each
 * request in a queue.
 */
public class LoopbackServer {
    /** What a request to a recording path puts in the queue, made of the exchange and the body it posted. */
    public interface Entry {
        /**
         * Turns one request and its posted body into the string that is queued for it.
         */
        String of(HttpExchange exchange, String body);
    }

    /** The body posted. */
    public static final Entry BODY = (exchange, body) -> body;

    /** The path asked for, a space and the body posted. */
    public static final Entry PATH_AND_BODY = (exchange, body) -> exchange.getRequestURI().getPath() + " " + body;

    /** The URI asked for (the whole URL when the server is asked as a proxy), a line break and the body posted. */
    public static final Entry URI_LINE_AND_BODY = (exchange, body) -> exchange.getRequestURI() + "\n" + body;

    private final HttpServer server;

    public LoopbackServer() throws IOException {
        // Port 0 asks for any free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A catch-all context answers 404 with no body (length -1) for any path that no handler
        // claims.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    /** The path answers with the status and the body (none when null). */
    public LoopbackServer answer(String path, final int status, final String body) {
        return handle(path, null, null, status, body);
    }

    /** The path answers so, and puts the entry of each request in the queue first. */
    public LoopbackServer record(String path, final BlockingQueue<String> queue, final Entry entry,
                                 final int status, final String body) {
        return handle(path, queue, entry, status, body);
    }

    private LoopbackServer handle(String path, final BlockingQueue<String> queue, final Entry entry,
                                  final int status, final String body) {
        // HttpServer refuses a second context with the same path, so the 404 catch-all on / is
        // removed before / is taken.
        if (path.equals("/")) {
            server.removeContext("/");
        }
        // HttpServer picks the longest matching registered prefix, so a handler on /a also answers
        // /a/b unless a longer path is registered.
        server.createContext(path, exchange -> {
            if (queue != null) {
                // The \A delimiter makes the whole body one token. The body is read before any
                // answer, since the entry may include it.
                String posted = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                // The entry is queued before the reply is sent.
                queue.offer(entry.of(exchange, posted));
            }
            if (body == null) {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            byte[] answer = body.getBytes("UTF-8");
            // The length is the count of UTF-8 bytes, not characters, so a body with non-ASCII
            // text is sized correctly.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        return this;
    }

    /**
     * Every connection the JVM's proxy setting routes goes to the server as its proxy (a request's
     * URI is then the whole URL asked for); answers the setting it replaced, to be set back.
     */
    public ProxySelector proxyEveryConnection() {
        // Every URI is given this one HTTP proxy, which is the server's own address.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        // The caller must pass this back to ProxySelector.setDefault, or later tests in the same
        // JVM keep going through this server.
        return old;
    }

    /** From now on the app's own requests (to its placeholder hosts) come to this server instead. */
    public LoopbackServer takeAppRequests() {
        sendAppRequestsTo(port());
        return this;
    }

    /** From now on the app's own requests to its placeholder hosts (any but loopback) go to the loopback port. */
    public static void sendAppRequestsTo(int port) {
        OkHttpClientProvider.setCustomizer(builder -> builder.addInterceptor(chain -> chain.proceed(
                chain.request().url().host().equals("127.0.0.1") ? chain.request() : chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build())).build());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
