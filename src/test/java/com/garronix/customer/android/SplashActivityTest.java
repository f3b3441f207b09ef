/*
 * Checks the splash screen's custom image and its progress bar. A 3x5 PNG is written to the app's
 * files directory and listed in the splash_image preference with a time window around the present,
 * then SplashActivity is launched. The last child of splash_content must show that image,
 * recognized by its height of 5. After a BUNDLE_DOWNLOADED event on RxBus, the progress bar must
 * reach at least 85 while the main looper is idled.
 */
package com.garronix.customer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obdetro.kit.KitConstants;
import com.obdetro.react.devsupport.PrefsHelper;
import com.obdetro.react.init.TestHost;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashShowsTheImageConfiguredForNowAndItsProgressMovesWithTheFlow() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File image = new File(app.getFilesDir(), "splash.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The height of 5 is what the shown bitmap is compared against later.
            Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long now = System.currentTimeMillis();
        // The first entry's window, 1 to 2 ms after the epoch, is long past and points to a
        // missing file. The second spans a minute on either side of now, so only it is current.
        PrefsHelper.putStringImmediately("splash_image", "[{\"filePath\":\"/none.png\",\"startTime\":1,\"endTime\":2},"
                + "{\"filePath\":\"" + image + "\",\"startTime\":" + (now - 60000) + ",\"endTime\":" + (now + 60000) + "}]");

        SplashActivity splash = TestHost.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        assertFalse(splash.isFinishing());

        ViewGroup content = splash.findViewById(R.id.splash_content);
        // The custom image is looked up inside the last child added to the content group.
        ImageView custom = ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).findViewById(R.id.splash_image);
        assertEquals(5, ((BitmapDrawable) custom.getDrawable()).getBitmap().getHeight());

        RxBus.getInstance().post(new BusEvent(KitConstants.BUNDLE_DOWNLOADED));
        ProgressBar bar = splash.findViewById(R.id.progressbar);
        // Progress advances on the main looper over time. The loop sleeps 20 ms and idles up to
        // 100 times, about two seconds, and stops early once progress reaches 85.
        for (int i = 0; i < 100 && bar.getProgress() < 85; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() >= 85);
    }

    @After
    public void endFlow() throws Exception {
        TestHost.endFlow();
    }
}
