package com.garronix.customer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.obdetro.react.init.AppInitializer;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactPackageRegistration;
import com.obdetro.react.init.TestHost;
import com.evsafen.standardwormpex.annotation.AnnotationFinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: Robolectric creates the application the manifest names; the launcher activity is
 * launched from the launcher intent and the main looper runs. Prints what happened and writes the
 * screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("application: " + app.getClass().getName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        System.out.println("react packages: " + AnnotationFinder.getProvidedClasses(ReactPackageRegistration.class));

        SplashActivity splash = TestHost.launch(SplashActivity.class, launch);
        TestHost.idle();
        System.out.println("main project " + AppInitializer.mainProjectId + ", host: "
                + ReactHostManager.getInstance().getHost(AppInitializer.mainProjectId));
        ViewGroup content = splash.findViewById(R.id.splash_content);
        System.out.println("splash shown: " + !splash.isFinishing() + ", splash content views: " + content.getChildCount()
                + ", loading progress: " + (splash.findViewById(R.id.loading_progress).getVisibility() == View.VISIBLE));

        View screen = splash.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());

        assertEquals(MainApplication.class, app.getClass());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(ReactHostManager.getInstance().getHost(AppInitializer.mainProjectId));
        assertTrue(content.getChildCount() > 1);
    }

    @After
    public void endFlow() throws Exception {
        TestHost.endFlow();
    }
}
