package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.belritra.barcodepicker.internal.gui.view.BelritraLogo;
import com.belritra.base.system.SbSystemUtils;

/**
 * Generic base-class used to control the viewfinder shown in a barcode picker.
 */
public abstract class ViewFinderBase {
	private boolean mIsLegacy;
	
	/** Logo used by the viewfinder */
	protected final BelritraLogo mLogo;
	
	private int mViewWidth;
	private int mViewHeight;
	
	private boolean mShouldDrawIndicator;
	private boolean mShouldDrawLogo = true;
	private RectF mPortraitRect, mLandscapeRect;
	
	private boolean mActive;
	private int mLineWidth;
	private int mCornerRadius;
	private int mColor;
	private int mRecognizedColor;
	private float mPxFromDpFactor = 0.0f;

    private Context mContext;

	/**
	 * Construct a viewfinder base.
	 * @param context The context of the activity/class that wants to instantiate the viewfinder.
	 * @param isLegacy Whether the scanner is in legacy mode
	 */
	public ViewFinderBase(Context context, boolean isLegacy) {
		this(context, isLegacy, (ViewFinderBase) null);
	}
	
	/**
	 * Construct a viewfinder base
	 * @param context The configured context the barcode picker is used in.
	 * @param isLegacy Whether the scanner is in legacy mode
	 * @param other The base of another viewfinder (if any), whose properties will be transferred to
	 * 				this viewfinder base. e.g. switching viewfinders at runtime.
	 */
	public ViewFinderBase(Context context, boolean isLegacy, ViewFinderBase other) {
		mContext = context;
		mIsLegacy = isLegacy;
		// Pixels for 100 dp divided by 100, giving a fractional px-per-dp factor that pxFromDp
		// multiplies and rounds.
		mPxFromDpFactor = SbSystemUtils.pxFromDp(context, 100) * 0.01f;
		mLogo = new BelritraLogo(context, isLegacy);

		// Calls methods that subclasses override, so it runs before subclass field initializers;
		// overrides must not rely on those fields.
		restoreDefaults();

		if (other != null) {
			// Copies properties from the old viewfinder after the defaults are set, so the copied
			// values overwrite them. Line width and corner radius are not copied.
			other.setPropertiesOnViewfinder(this);
		}
	}
	
	protected int pxFromDp(int dp) {
		return Math.round(mPxFromDpFactor * dp);
	}

	/**
	 * Get whether the scanner is in legacy mode or not
	 */
	protected boolean isLegacy() {
		return mIsLegacy;
	}
	
	/**
	 * Sets whether to draw the logo or not.
	 */
	void setShouldDrawLogo(boolean shouldDrawLogo) {
		mShouldDrawLogo = shouldDrawLogo;
	}
	
	/**
	 * Sets whether to draw the indicator/graphic of the viewfinder or not.
	 */
	public void setShouldDrawIndicator(boolean shouldDrawIndicator) {
		mShouldDrawIndicator = shouldDrawIndicator;
	}

	/**
	 * Get whether the viewfinder is active.
	 */
	public boolean isActive() {
		return mActive;
	}
	
	/**
	 * Sets whether the viewfinder is active.
	 */
	public void setActive(boolean active) {
		mActive = active;
	}

	/**
	 * Revert the viewfinder to the default appearance.
	 */
	protected void restoreDefaults() {
		mViewWidth = 0;
		mViewHeight = 0;

		restoreDefaultRects();

		setShouldDrawIndicator(true);

		setColor(Color.WHITE);
		setRecognizedColor(Color.rgb(57, 192, 204));

		setCornerRadius(10);
		setLineWidth(1); // one DPI pixel

		setActive(false);
	}

	private void restoreDefaultRects() {
		// Normalized view fractions (left, top, right, bottom), from 0 to 1. Both rects keep the
		// middle 40% of the height; the portrait rect spans 90% of the width and the landscape
		// rect 60%.
		mPortraitRect = new RectF(0.050000012f, 0.3f, 0.95f, 0.7f);
		mLandscapeRect = new RectF(0.19999999f, 0.3f, 0.8f, 0.7f);
	}

	/**
	 * Set the properties of this viewfinder base onto another.
	 * e.g. if switching viewfinders at runtime, or swapping viewfinders
	 * 
	 * @param other - The viewfinder to transfer properties to
	 */
	protected void setPropertiesOnViewfinder(ViewFinderBase other) {
		other.setShouldDrawIndicator(mShouldDrawIndicator);

		other.setColor(mColor);
		other.setRecognizedColor(mRecognizedColor);
		// The RectF instances are shared, not copied, so a later change to one viewfinder's rect
		// is seen by the other.
		other.setPortraitRect(mPortraitRect);
		other.setLandscapeRect(mLandscapeRect);
		
		other.setActive(mActive);
	}
	
	protected void onSizeChanged(int width, int height) {
		mViewWidth = width;
		mViewHeight = height;
	}
	
	/**
	 * Gets the portrait rectangle of the viewfinder as a normalized 
	 * RectF. This is expressed as the coordinates of its top-left and 
	 * bottom-right corners (x1, y1, x2, y2) in a range between 0 and 1.
	 * Where (0, 0) is the top-left and (1, 1) the bottom-right corner of the 
	 * barcode picker view.
	 */
	public RectF getPortraitRect() {
		return mPortraitRect;
	}

	/**
	 * Sets the portrait rectangle of the viewfinder.
	 * @param portraitRect The new rectangle as a normalized RectF.
	 * @see getPortraitRect()
	 */
	public void setPortraitRect(RectF portraitRect) {
		mPortraitRect = portraitRect;
	}

	/**
	 * Gets the landscape rectangle of the viewfinder as a normalized 
	 * RectF. This is expressed as the coordinates of its top-left and 
	 * bottom-right corners (x1, y1, x2, y2) in a range between 0 and 1.
	 * Where (0, 0) is the top-left and (1, 1) the bottom-right corner of the 
	 * barcode picker view.
	 */
	public RectF getLandscapeRect() {
		return mLandscapeRect;
	}

	/**
	 * Sets the landscape rectangle of the viewfinder.
	 * @param landscapeRect The new rectangle as a normalized RectF.
     * @see getLandscapeRect()
	 */
	public void setLandscapeRect(RectF landscapeRect) {
		mLandscapeRect = landscapeRect;
	}

	/**
	 * Whether the logo should be embedded in the viewfinder frame.
	 * @return Whether the logo should be embedded in the viewfinder frame or not.
	 */
	public boolean shouldEmbedLogoInViewfinderRect() {
		return mShouldDrawLogo && !mIsLegacy;
	}
	
	public void setLineWidth(int lineWidth) {
		mLineWidth = pxFromDp(lineWidth);
	}
	
	public int getCornerRadius() {
		return mCornerRadius;
	}

	public void setCornerRadius(int cornerRadius) {
		mCornerRadius = cornerRadius;
	}
	
	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getRecognizedColor() {
		return mRecognizedColor;
	}

	public void setRecognizedColor(int recognizedColor) {
		mRecognizedColor = recognizedColor;
	}

	/** Draws this viewfinder base to the canvas with it's current settings */
	public final void draw(Canvas canvas) {
		Rect viewfinderRect = getViewfinderRect();
		if (mShouldDrawLogo) {
			mLogo.draw(mContext, canvas, mViewHeight, viewfinderRect, shouldEmbedLogoInViewfinderRect());
		}
		if (mShouldDrawIndicator) {
			drawIndicatorInRect(mContext, canvas, viewfinderRect);
		}
	}

	/**
	 * Computes the viewfinder rectangle in view pixels for the current display rotation,
	 * resetting the rectangles to their defaults if they extend past the view.
	 * @return The viewfinder rectangle
	 */
	protected Rect getViewfinderRect() {
		int currentRotation = SbSystemUtils.getDisplayRotation(mContext);
		// Rotation 0 or 180 chooses the landscape rect; 90 or 270 chooses the portrait rect.
		boolean useLandscapeRect = (currentRotation == 0)
				|| (currentRotation == 180);

		RectF viewfinder = mPortraitRect;
		if (useLandscapeRect) {
			viewfinder = mLandscapeRect;
		}

		boolean resetViewfinder = false;
		// Each side needs a margin of at least 0.005 of the width and 0.03 of the height; outside
		// this, both rects go back to their defaults.
		if ((viewfinder.left < 0.005f) || (viewfinder.right > 0.995)) {
			Log.e("BelritraBarcodeScanner", "The viewfinder can't extend past the picker's view on either side"
					+ " of the x axis - resetting to defaults");
			resetViewfinder = true;
		} else if ((viewfinder.top < 0.03f) || (viewfinder.bottom > 0.97f)) {
			Log.e("BelritraBarcodeScanner",
					"The viewfinder can't extend past the picker's view on either side of the y axis"
							+ " - resetting to defaults\"");
			// Writes to the caller's RectF object, which may be shared with other viewfinders;
			// restoreDefaultRects then replaces the fields anyway.
			viewfinder.bottom = 0.97f;
			resetViewfinder = true;
		}

		if (resetViewfinder) {
			Log.e("BelritraBarcodeScanner",
					"Check your settings for the scanningHotSpot and viewfinder size and adjust them to fit within "
							+ "the picker's view.");
            restoreDefaultRects();
            viewfinder = mPortraitRect;
            if (useLandscapeRect) {
                viewfinder = mLandscapeRect;
            }
		}

		// Fractions are scaled by the current view size and truncated to whole pixels; with
		// 1080×1920 and the portrait default this gives (54, 576, 1026, 1344). Until onSizeChanged
		// is called the size is 0 and the rect is empty.
		return new Rect((int) (viewfinder.left * mViewWidth), (int) (viewfinder.top * mViewHeight),
				(int) (viewfinder.right * mViewWidth), (int) (viewfinder.bottom * mViewHeight));
	}
	
	abstract void drawIndicatorInRect(Context c, Canvas canvas, Rect rect);

}
