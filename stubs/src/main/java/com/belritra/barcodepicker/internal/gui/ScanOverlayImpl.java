// Stand-in for the Belritra barcode SDK's scan overlay: the layer over the camera preview with the
// viewfinder, logo and GUI options. The plain stand-in holds the options it is given and draws the
// logo while "drawLogo" is on; with no codes decoded there are no indicators to draw.
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.EngineThread;
import com.belritra.barcodepicker.internal.ScanSessionImpl;
import com.belritra.barcodepicker.internal.gui.view.BelritraLogo;
import com.belritra.base.camera.profiles.DeviceProfile;
import com.zenberix.scanditsdk.interfaces.OverlayView;

import java.util.HashMap;
import java.util.Map;

public class ScanOverlayImpl extends View implements OverlayView {
    private final BelritraLogo mLogo;
    private final Map<String, Object> mProperties = new HashMap<>();
    private ScanSessionImpl mLastSession;
    private boolean mViewFinderActive;
    private PointF mViewfinderCenter = new PointF(0.5f, 0.5f);
    private int mMarginX;
    private int mMarginY;
    private int mCornerRadius;
    private int mLineWidth;
    private int mGuiStyle;
    private boolean mTorchEnabled = true;
    private boolean mBeepEnabled = true;
    private boolean mVibrateEnabled = true;

    public ScanOverlayImpl(Context context, EngineThread engine, DeviceProfile profile, boolean isLegacy,
                           ScanSettings settings) {
        super(context);
        mLogo = new BelritraLogo(context, isLegacy);
    }

    public void frameCompleted(ScanSessionImpl session) {
        mLastSession = session;
        postInvalidate();
    }

    public void setViewFinderActive(boolean active) {
        mViewFinderActive = active;
        postInvalidate();
    }

    public void setViewfinderCenter(PointF center) {
        mViewfinderCenter = new PointF(center.x, center.y);
        postInvalidate();
    }

    public void setPreviewMargins(int marginX, int marginY) {
        mMarginX = marginX;
        mMarginY = marginY;
        postInvalidate();
    }

    public void resetGUI() {
        mLastSession = null;
        postInvalidate();
    }

    public void setViewfinderCornerRadius(int radius) {
        mCornerRadius = radius;
    }

    public void setViewfinderLineWidth(int width) {
        mLineWidth = width;
    }

    @Override
    public void setProperty(String name, Object value) {
        mProperties.put(name, value);
        postInvalidate();
    }

    @Override
    public void setGuiStyle(int style) {
        mGuiStyle = style;
    }

    @Override
    public void setTorchEnabled(boolean enabled) {
        mTorchEnabled = enabled;
    }

    @Override
    public void setBeepEnabled(boolean enabled) {
        mBeepEnabled = enabled;
    }

    @Override
    public void setVibrateEnabled(boolean enabled) {
        mVibrateEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!Boolean.FALSE.equals(mProperties.get("drawLogo"))) {
            mLogo.draw(getContext(), canvas, getHeight() - mMarginY, new Rect(), false);
        }
    }
}
