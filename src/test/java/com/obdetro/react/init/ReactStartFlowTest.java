package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.evsafen.standardwormpex.annotation.AnnotationFinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReactStartFlowTest {

    @Test
    public void flowCreatesTheHostWithTheRegisteredPackagesAndStartsItsContext() throws Exception {
        new ReactStartFlow() {
            @Override
            protected ReactIniter createIniter() {
                return ReactIniter.getBuilder().setProjectID("flowdemo").setModuleName("naive").build();
            }
        }.start();
        TestHost.idle();
        ReactNativeHost host = ReactHostManager.getInstance().getHost("flowdemo");
        assertNotNull(host);
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        List<Class> packageClasses = new ArrayList<>();
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            packageClasses.add(reactPackage.getClass());
        }
        assertEquals(AnnotationFinder.getProvidedClasses(ReactPackageRegistration.class), packageClasses);
        assertTrue(host.getReactInstanceManager().hasStartedCreatingInitialContext());
    }

    @After
    public void endFlow() throws Exception {
        TestHost.endFlow();
    }
}
