/*
 * Checks that the app's start gives the React host manager an RNXReactPackage, and that the
 * package builds its native modules and view managers on a test host's context. started() reads
 * the manager's private "packages" array by reflection and returns the first RNXReactPackage in
 * it. manager() and module() then look up by getName() among lists that are built fresh on each
 * call, and other tests use these helpers too. The test relies on the test application having run
 * the app's start, so the singleton already holds its packages.
 */
package com.obdetro.react.packages;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.views.TestReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RNXReactPackageTest {

    /** The view manager of that name, from the package the started app gave the React host. */
    public static ViewManager manager(TestReactHost host, String name) throws Exception {
        // Every call builds a new list from the package for host.context, so the match comes from
        // that context's build; a name with no match fails the test with the name as its message.
        for (ViewManager manager : started().createViewManagers(host.context)) {
            if (manager.getName().equals(name)) {
                return manager;
            }
        }
        throw new AssertionError(name);
    }

    /** The native module of that name, from the package the started app gave the React host. */
    public static NativeModule module(TestReactHost host, String name) throws Exception {
        for (NativeModule module : started().createNativeModules(host.context)) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        throw new AssertionError(name);
    }

    static RNXReactPackage started() throws Exception {
        // Reflection ties these tests to the field's name and to its ReactPackage[] type: renaming
        // or retyping it breaks every caller of started().
        Field field = ReactHostManager.class.getDeclaredField("packages");
        field.setAccessible(true);
        // The first RNXReactPackage in the array wins, if there is more than one.
        for (ReactPackage reactPackage : (ReactPackage[]) field.get(ReactHostManager.getInstance())) {
            if (reactPackage instanceof RNXReactPackage) {
                return (RNXReactPackage) reactPackage;
            }
        }
        throw new AssertionError("RNXReactPackage is not among the host's packages");
    }

    @Test
    public void theStartedAppGivesItToTheHostAndItBuildsOnAReactContext() throws Exception {
        TestReactHost host = new TestReactHost(RuntimeEnvironment.getApplication());
        Set<String> names = new HashSet<>();
        // The module list is kept so the identity checks below can compare against it.
        List<NativeModule> modules = started().createNativeModules(host.context);
        for (NativeModule module : modules) {
            names.add(module.getName());
        }
        for (ViewManager manager : started().createViewManagers(host.context)) {
            names.add(manager.getName());
        }
        // containsAll lets the package build more than these names without failing, and the
        // message lists every name that was found.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("RNXSplashManager", "RNXWebView", "RNXSplashView",
                "RNBarcodeScannerView", "NotificationModule", "RNXMiPushManager", "RNXPushCenter", "RNXFileModule", "RNXSysUtils",
                "RNXViewControllerManager", "InputDeviceModule", "RNXImageManager", "RNXJumpHandleManager")));
        // the splash view's manager is the native module the start hands its splash to, one per host
        started().createViewManagers(new TestReactHost(RuntimeEnvironment.getApplication()).context);
        // contains() compares with equals, so the RNXSplashView manager built for host.context
        // must be one of the objects in that same context's module list.
        assertTrue(modules.contains(manager(host, "RNXSplashView")));
        // and so is the face view's
        TestReactHost other = new TestReactHost(RuntimeEnvironment.getApplication());
        assertTrue(modules.contains(manager(host, "RNXFaceDistinguishView")));
        // Two hosts must get different face view managers, so one host never reuses another host's
        // instance.
        assertNotSame(manager(host, "RNXFaceDistinguishView"), manager(other, "RNXFaceDistinguishView"));
    }
}
