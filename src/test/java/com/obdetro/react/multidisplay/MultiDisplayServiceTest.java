/*
 * Checks that MultiDisplayService puts one SecondDisplayPresentation on a second display, showing
 * the launch image until a React page is bound. Starting the service again while the presentation
 * shows makes no new one; once it is dismissed, or when a new service instance starts, a new one
 * is made. The display is added through Robolectric's display manager, and each start goes through
 * onStartCommand with the same intent.
 */
package com.obdetro.react.multidisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.garronix.customer.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class MultiDisplayServiceTest {

    @Test
    public void presentationIsShownOnTheSecondDisplayOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // The added display is 480 by 800 dp; its id is what the intent targets and what the
        // presentation must sit on.
        int displayId = ShadowDisplayManager.addDisplay("w480dp-h800dp");
        Intent intent = new Intent(app, MultiDisplayService.class)
                .putExtra(MultiDisplayService.EXTRA_DISPLAY_COMMAND, MultiDisplayService.COMMAND_INIT_PRESENTATION)
                .putExtra(MultiDisplayService.EXTRA_DISPLAY_ID, displayId)
                .putExtra(MultiDisplayService.EXTRA_LAUNCH_IMAGE, R.drawable.launchimage);
        // create only builds the service; the presentation comes from onStartCommand below.
        MultiDisplayService service = Robolectric.buildService(MultiDisplayService.class, intent).create().get();

        // The last argument is the start id; each later start passes a new one.
        service.onStartCommand(intent, 0, 1);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof SecondDisplayPresentation);
        assertTrue(shown.isShowing());
        assertEquals(displayId, ((SecondDisplayPresentation) shown).getDisplay().getDisplayId());
        // the launch image shows until a React page is bound
        assertNotNull(((ImageView) shown.findViewById(R.id.splash_image)).getDrawable());

        // the display is set up already: no second presentation
        service.onStartCommand(intent, 0, 2);
        // The latest dialog is still the first one, so this start added nothing.
        assertSame(shown, ShadowDialog.getLatestDialog());

        // once it is dismissed, the display gets a new presentation
        shown.dismiss();
        // The main looper is drained so that work posted by the dismissal has run before the next
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(intent, 0, 3);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(shown, again);
        assertTrue(again instanceof SecondDisplayPresentation);
        assertTrue(again.isShowing());

        // a service started anew sets the display up again
        Robolectric.buildService(MultiDisplayService.class, intent).create().get().onStartCommand(intent, 0, 1);
        // The fresh service does not reuse the presentation of the earlier service.
        assertNotSame(again, ShadowDialog.getLatestDialog());
    }
}
