/*
 * Tests the config center's answers before and after a server config arrives, and provides
 * redirectTo, which other tests use to send every request of the app's client to a local server.
 * The first test points the client at a loopback server whose JSON carries flagA and name, then
 * polls until the fetched values replace the defaults. The second test checks the defaults while
 * the application is not yet created.
 */
package com.evsafen.sdk.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.obdetro.react.modules.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class ConfigCenterTest {

    @Test
    public void answersDefaultsThenTheServersConfig() throws Exception {
        ConfigCenter config = ConfigCenter.getInstance();
        // no config came yet (the placeholder host is unreachable): defaults
        assertFalse(config.getBoolean("flagA", false));
        assertEquals("d", config.getString("name", "d"));

        LoopbackServer server = new LoopbackServer()
                .answer("/", 200, "{\"ret\":true,\"data\":{\"flagA\":true,\"name\":\"x\"}}");
        // Redirecting before init makes the config fetch reach the loopback server.
        redirectTo(server.port());
        try {
            config.init(RuntimeEnvironment.getApplication(), 120000);
            // Polls up to 100 times at 50 ms intervals, about five seconds, for the fetched flag
            // to appear.
            for (int i = 0; i < 100 && !config.getBoolean("flagA", false); i++) {
                Thread.sleep(50);
            }
            assertTrue(config.getBoolean("flagA", false));
            assertEquals("x", config.getString("name", "d"));
            // A key missing from the server's data still gets the caller's default.
            assertEquals("d", config.getString("missing", "d"));
        } finally {
            server.stop();
        }
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void answersDefaultsBeforeAnyConfigIsLoaded() {
        // the app has not started, so no config (not even the bundled one) is loaded yet
        ConfigCenter config = ConfigCenter.getInstance();
        assertFalse(config.getBoolean("flagB", false));
        assertEquals(7, config.getInt("n", 7));
    }

    /**
     * Every request of the app's client goes to the loopback server; called before a test with a
     * lazy application (@LazyApplication) first asks for it, this holds from the app's start.
     */
    public static void redirectTo(final int port) {
        // The customizer changes how the app's client is built, so the client built from then on
        // carries the loopback interceptor.
        OkHttpClientProvider.setCustomizer(new OkHttpClientCustomizer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                return builder.addInterceptor(toLoopback(port)).build();
            }
        });
    }

    private static Interceptor toLoopback(final int port) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                HttpUrl url = chain.request().url().newBuilder()
                        .scheme("http").host("127.0.0.1").port(port).build();
                return chain.proceed(chain.request().newBuilder().url(url).build());
            }
        };
    }
}
