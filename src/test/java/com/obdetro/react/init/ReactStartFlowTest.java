/*
 * Tests React start-up in two ways. The first runs the start flow with a fixed initer and checks
 * that the host it creates holds one package for each class registered under
 * ReactPackageRegistration, in that order, and that it has begun creating its context. The second
 * serves a small script from a local server and checks the URL a debug build requests for the
 * platform bundle and records as its source. It then checks that a project with an empty id loads
 * its business bundle from the release host.
 */
package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.obdetro.react.devsupport.InitEnvironment;
import com.evsafen.BuildEnvConfig;
import com.evsafen.sdk.certificate.ConfigCenterTest;
import com.evsafen.standardwormpex.annotation.AnnotationFinder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReactStartFlowTest {

    @Test
    public void flowCreatesTheHostWithTheRegisteredPackagesAndStartsItsContext() throws Exception {
        // createIniter is overridden so the flow builds its host for project "flowdemo", which is
        // looked up below.
        new ReactStartFlow() {
            @Override
            protected ReactIniter createIniter() {
                return ReactIniter.getBuilder().setProjectID("flowdemo").setModuleName("naive").build();
            }
        }.start();
        TestHost.idle();
        ReactNativeHost host = ReactHostManager.getInstance().getHost("flowdemo");
        assertNotNull(host);
        // getPackages is not public, so it is called through reflection.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        List<Class> packageClasses = new ArrayList<>();
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            packageClasses.add(reactPackage.getClass());
        }
        // Comparing lists checks both which package classes are present and their order.
        assertEquals(AnnotationFinder.getProvidedClasses(ReactPackageRegistration.class), packageClasses);
        assertTrue(host.getReactInstanceManager().hasStartedCreatingInitialContext());
    }

    @Test
    public void aDebugBuildLoadsThePlatformBundleFromTheDebugServerItsDetailNames() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request is recorded and answered with the same small script, whatever its path.
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            byte[] script = "var platform = 1;".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, script.length);
            exchange.getResponseBody().write(script);
            exchange.close();
        });
        server.start();
        // buildEnv is static, so the old value is kept here and restored in finally; otherwise
        // later tests would run as a debug build.
        int buildEnv = BuildEnvConfig.buildEnv;
        BuildEnvConfig.buildEnv = 2; // what BuildEnvConfig.init sets for the "debug" variant
        try {
            ReactIniter initer = ReactIniter.getBuilder().setProjectID("devdemo").build();
            // as the bundle load way screen sets it: the frame from a debug server
            initer.debugDetail.curModule = InitEnvironment.DEV;
            initer.debugDetail.debugFrame = true;
            initer.debugDetail.debugMode = true;
            initer.debugDetail.host = "127.0.0.1";
            initer.debugDetail.port = String.valueOf(server.getAddress().getPort());
            ReactBundleLoader loader = new ReactBundleLoader(RuntimeEnvironment.getApplication(), initer);
            // A bridge built from nulls is enough for these checks, which look only at the request
            // made and the source URL recorded.
            loader.loadScript(new ReactBridge(null, null, null));
            // The query asks for the platform bundle with dev on and minify off.
            String path = "/index.android.bundle?platform=android&bundleType=platform&dev=true&minify=false";
            assertEquals(Collections.singletonList(path), asked);
            assertEquals("http://127.0.0.1:" + initer.debugDetail.port + path, loader.getSourceUrl());

            // a project with no id gets no debug detail: its business bundle loads as a release's
            ConfigCenterTest.redirectTo(server.getAddress().getPort());
            // The field is static and is set with null as the object; a client cached by the first
            // loader would otherwise be reused.
            Field bundleClient = ReactBundleLoader.class.getDeclaredField("httpClient");
            bundleClient.setAccessible(true);
            bundleClient.set(null, null);   // made anew from the app's client, which now comes here
            ReactBundleLoader noDetail = new ReactBundleLoader(RuntimeEnvironment.getApplication(),
                    ReactIniter.getBuilder().setProjectID("").build());
            noDetail.loadScript(new ReactBridge(null, null, null));
            // loadBizBundle reaches its queue through the catalyst instance. These three proxies
            // return the queue configuration from every call and run each runOnQueue task at once
            // on this thread, so the load finishes before the assertion.
            MessageQueueThread inline = (MessageQueueThread) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{MessageQueueThread.class}, (p, m, a) -> {
                        if (m.getName().equals("runOnQueue")) {
                            ((Runnable) a[0]).run();
                        }
                        return null;
                    });
            ReactQueueConfiguration queues = (ReactQueueConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{ReactQueueConfiguration.class}, (p, m, a) -> inline);
            noDetail.setCatalystInstance((CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{CatalystInstance.class}, (p, m, a) -> queues));
            noDetail.loadBizBundle();
            assertTrue(noDetail.getLastSourceUrl(), noDetail.getLastSourceUrl().startsWith("https://ms.bizhost.example/"));
        } finally {
            BuildEnvConfig.buildEnv = buildEnv;
            server.stop(0);
        }
    }

    @After
    public void endFlow() throws Exception {
        TestHost.endFlow();
    }
}
