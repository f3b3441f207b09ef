/*
 * Checks the image view of BarcodeGenManager. Props set through the manager take effect on
 * onAfterUpdateTransaction, the code is drawn and shown as a BitmapDrawable, and ZXing decodes
 * each bitmap back to its text. The first test switches from a QR code to a bar code and shows
 * that empty text leaves the last bitmap in place. The second shows that a width change on one of
 * two views redraws that view with its own content, not the other's. Native graphics mode gives
 * real pixels to decode.
 */
package com.obdetro.react.modules.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeGenManagerTest {

    @Test
    public void viewShowsCodesThatDecodeToItsTextAndKeepsThemForEmptyText() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BarcodeGenManager manager = new BarcodeGenManager();
        // ScanTestHost's context, which has no JS engine behind it, is enough for the manager to
        // create views.
        final BarcodeImageView view = manager.createViewInstance(new ThemedReactContext(new ScanTestHost().context, activity));

        // Non-ASCII characters and query symbols must come back from the decoder unchanged.
        manager.setContent(view, "https://example.com/pay?id=42&名=码");
        manager.setWidth(view, 150);
        // The new bitmap is awaited only after this call, which closes the batch of prop changes.
        manager.onAfterUpdateTransaction(view);
        Bitmap qr = awaitBitmap(view, null);
        assertEquals("https://example.com/pay?id=42&名=码", ScanTestHost.decode(qr));

        manager.setCodeType(view, "BarCode");
        manager.setContent(view, "6901234567892");
        manager.setHight(view, 40);
        manager.onAfterUpdateTransaction(view);
        // Passing qr as previous makes the wait hold out for a different bitmap, not the QR code
        // still shown.
        Bitmap bar = awaitBitmap(view, qr);
        assertEquals("6901234567892", ScanTestHost.decode(bar));

        // an empty text renders nothing: the last code stays shown
        manager.setContent(view, "");
        manager.onAfterUpdateTransaction(view);
        // There is no change to wait for, so drawing gets 100 ms before the check that the bitmap
        // is the same object.
        Thread.sleep(100);
        assertSame(bar, ((BitmapDrawable) view.getDrawable()).getBitmap());
        // The encoder itself returns null for empty text.
        assertNull(QrCodeBitmapEncoder.encode("", 100));
    }

    @Test
    public void aViewThatOnlyChangesItsWidthKeepsItsOwnCode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BarcodeGenManager manager = new BarcodeGenManager();
        ThemedReactContext context = new ThemedReactContext(new ScanTestHost().context, activity);
        BarcodeImageView first = manager.createViewInstance(context);
        BarcodeImageView second = manager.createViewInstance(context);
        manager.setContent(first, "A-1");
        manager.setWidth(first, 150);
        manager.onAfterUpdateTransaction(first);
        // shown is the first view's bitmap, kept so that its redraw can be detected.
        Bitmap shown = awaitBitmap(first, null);
        manager.setContent(second, "B-2");
        manager.setWidth(second, 150);
        manager.onAfterUpdateTransaction(second);
        awaitBitmap(second, null);

        // Only the width changes; the redraw must still show A-1, not B-2, which was set last on
        // the other view.
        manager.setWidth(first, 160);
        manager.onAfterUpdateTransaction(first);
        assertEquals("A-1", ScanTestHost.decode(awaitBitmap(first, shown)));
    }

    /**
     * Waits until the view shows a BitmapDrawable whose bitmap is a different object from
     * previous, then returns it; with previous null, any bitmap counts.
     */
    private static Bitmap awaitBitmap(final BarcodeImageView view, final Bitmap previous) throws Exception {
        ScanTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) view.getDrawable()).getBitmap() != previous;
            }
        });
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
