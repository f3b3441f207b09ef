/*
 * An Android view draws a spinning arc and, once told the outcome, closes the arc into a full
 * circle and then draws a check mark or a cross one small step per frame. Each frame, onDraw
 * advances the two arc ends (head and foot, in percent of a circle), draws the arc from foot to
 * head and, once head reaches 100, extends the result strokes. It redraws every 5 ms until the
 * status becomes DONE. setSuccess and setFailed copy start points that onMeasure computes, so they
 * rely on the view having been measured first.
 */
package com.obdetro.react.views.progressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class AliProgressView extends View {
    /**
     * Chase thresholds: when head leads foot by more than 95 percent the foot starts catching up,
     * and when the gap falls below 5 it falls behind again.
     */
    private static final int MIN_LOADING_PROGRESS_DIFF = 5;
    private static final int MAX_LOADING_PROGRESS_DIFF = 95;
    /**
     * Status values: LOADING spins, SUCCESS and FAILED finish the circle and then draw a mark, and
     * DONE stops the redraw loop.
     */
    private static final int LOADING = 0;
    private static final int SUCCESS = 1;
    private static final int FAILED = 2;
    private static final int DONE = 3;
    private static final int MAX_PROGRESS = 100;


    private static final float DEFAULT_STROKE_WIDTH = 5.0f;
    private static final int DEFAULT_PAINT_COLOR = 0xFF00BCD4;
    private float mStrokeWidth = DEFAULT_STROKE_WIDTH;
    private int mPaintColor = DEFAULT_PAINT_COLOR;
    /**
     * Head and foot are arc ends in percent of a full circle; while loading they wrap modulo 100.
     */
    private int mProgressHead;
    private int mProgressFoot;
    private int mStatus = LOADING;
    /**
     * True while the foot moves faster than the head and shrinks the arc.
     */
    private boolean mIsChasing;

    private Paint mPaint;
    private RectF mRectForCircle;
    /**
     * Each result path gains one short segment per frame; mPathPoint1 and mPathPoint2 are the
     * current pen positions for them.
     */
    private Path mResultPath1;
    private Path mResultPath2;
    private PointF mPathPoint1;
    private PointF mPathPoint2;

    private PointF mSuccessPoint1;
    private PointF mSuccessPoint2;
    private PointF mSuccessPoint3;
    /**
     * Per-frame step, one thirtieth of the check mark's first leg.
     */
    private float mSuccessDeltaX;
    private float mSuccessDeltaY;

    private PointF mFailedPoint1;
    private PointF mFailedPoint2;
    private PointF mFailedPoint3;
    private PointF mFailedPoint4;
    private float mFailedDeltaX;
    private float mFailedDeltaY;

    public AliProgressView(Context context) {
        super(context);
        init();
    }

    public AliProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AliProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(mPaintColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);

        mRectForCircle = new RectF();
        mResultPath1 = new Path();
        mResultPath2 = new Path();
        mPathPoint1 = new PointF();
        mPathPoint2 = new PointF();
        mSuccessPoint1 = new PointF();
        mSuccessPoint2 = new PointF();
        mSuccessPoint3 = new PointF();
        mFailedPoint1 = new PointF();
        mFailedPoint2 = new PointF();
        mFailedPoint3 = new PointF();
        mFailedPoint4 = new PointF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses getMeasuredWidth() and getMeasuredHeight(), which are set by super.onMeasure. All the
        // geometry is rebuilt on each measure.
        float cx = getMeasuredWidth() / 2;
        float cy = getMeasuredHeight() / 2;
        float radius;
        // Radius comes from the smaller side, inset by mStrokeWidth; e.g. 200x300 gives cx=100 and
        // radius=100-5=95. The centre uses integer division, so a width of 201 also gives cx=100.
        if (getMeasuredWidth() < getMeasuredHeight()) {
            radius = cx - mStrokeWidth;
        } else {
            radius = cy - mStrokeWidth;
        }
        // The paint width becomes radius/20 (4.75 for radius 95), replacing any width from
        // setStrokeWidth; mStrokeWidth still sets the inset above.
        mPaint.setStrokeWidth(radius / 20);

        mRectForCircle.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // The check mark starts left of centre, goes down-right to a lower point, then up-right
        // toward the right side.
        mSuccessPoint1.set(cx - 2.0f * radius / 3, cy);
        mSuccessPoint2.set(cx - radius / 6, cy + radius / 2);
        mSuccessPoint3.set(cx + 2.0f * radius / 3, cy - radius / 4);

        // The first leg spans r/2 in x and r/2 in y, so each step moves at 45 degrees and the leg
        // takes about 30 frames.
        mSuccessDeltaX = (mSuccessPoint2.x - mSuccessPoint1.x) / 30;
        mSuccessDeltaY = (mSuccessPoint2.y - mSuccessPoint1.y) / 30;

        // The cross fills a square of side r centred on the circle; point3 is its bottom-left
        // corner and point4 its top-right.
        mFailedPoint1.set(cx - radius / 2, cy - radius / 2);
        mFailedPoint2.set(cx + radius / 2, cy + radius / 2);
        mFailedPoint3.set(mFailedPoint1.x, mFailedPoint2.y);
        mFailedPoint4.set(mFailedPoint2.x, mFailedPoint1.y);

        // Each cross stroke advances in about 30 equal steps.
        mFailedDeltaX = (mFailedPoint2.x - mFailedPoint1.x) / 30;
        mFailedDeltaY = (mFailedPoint2.y - mFailedPoint1.y) / 30;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Progress is updated before the arc is drawn, and the result mark is drawn on top of the
        // arc.
        updateChaseStatus();
        updateProgress();
        drawArc(canvas);

        if (canDrawResult()) {
            if (mStatus == SUCCESS) {
                updateSuccessPath();
                drawSuccess(canvas);
            } else if (mStatus == FAILED) {
                updateFailedPath();
                drawFailed(canvas);
            }
        }

        // After DONE no more redraws are queued, so the last frame stays on screen.
        if (mStatus != DONE) {
            postInvalidateDelayed(5);
        }
    }

    private void updateChaseStatus() {
        if (mStatus == LOADING) {
            // The gap between the ends goes negative after the head wraps past 100; that counts as
            // below 5. A gap between 5 and 95 keeps the previous mode.
            int diff = mProgressHead - mProgressFoot;
            if (diff > MAX_LOADING_PROGRESS_DIFF) {
                mIsChasing = true;
            } else if (diff < MIN_LOADING_PROGRESS_DIFF) {
                mIsChasing = false;
            }
        }
    }

    private void updateProgress() {
        if (mStatus == LOADING) {
            if (mIsChasing) {
                // Chasing: the foot gains one step per frame on the head and shrinks the arc.
                mProgressHead = (mProgressHead + 1) % MAX_PROGRESS;
                mProgressFoot = (mProgressFoot + 2) % MAX_PROGRESS;
            } else {
                mProgressHead = (mProgressHead + 2) % MAX_PROGRESS;
                mProgressFoot = (mProgressFoot + 1) % MAX_PROGRESS;
            }
        } else if (mStatus == SUCCESS || mStatus == FAILED) {
            // In a result state the head climbs by 2 with the foot held at 0, so the arc grows to
            // a full circle; e.g. head 99 becomes 101 and the mark starts.
            if (mProgressHead < 100) {
                mProgressHead = mProgressHead + 2;
                mProgressFoot = 0;
            }
        }
    }

    private void updateSuccessPath() {
        // The first leg runs until x reaches the low point. The second leg reuses the deltas with
        // y negated, so it climbs at 45 degrees and ends by x alone.
        if (mPathPoint1.x < mSuccessPoint2.x) {
            mPathPoint1.x += mSuccessDeltaX;
            mPathPoint1.y += mSuccessDeltaY;
        } else if (mPathPoint1.x < mSuccessPoint3.x) {
            mPathPoint1.x += mSuccessDeltaX;
            mPathPoint1.y -= mSuccessDeltaY;
        } else {
            mStatus = DONE;
        }
        // Also runs on the DONE frame, adding a zero-length segment.
        mResultPath1.lineTo(mPathPoint1.x, mPathPoint1.y);
    }

    private void updateFailedPath() {
        // First stroke runs top-left to bottom-right; only after it ends does the second run
        // bottom-left to top-right.
        if (mPathPoint1.x < mFailedPoint2.x) {
            mPathPoint1.x += mFailedDeltaX;
            mPathPoint1.y += mFailedDeltaY;
            mResultPath1.lineTo(mPathPoint1.x, mPathPoint1.y);
        } else if (mPathPoint2.x < mFailedPoint4.x) {
            mPathPoint2.x += mFailedDeltaX;
            mPathPoint2.y -= mFailedDeltaY;
            mResultPath2.lineTo(mPathPoint2.x, mPathPoint2.y);
        } else {
            mStatus = DONE;
        }

    }

    private boolean canDrawResult() {
        return mProgressHead >= MAX_PROGRESS;
    }

    private void drawArc(Canvas canvas) {
        // Integer math truncates before the float conversion; e.g. foot 33 gives 33*360/100 = 118
        // degrees. Android measures angles clockwise from three o'clock.
        float startAngel = mProgressFoot * 360 / 100;
        float sweepAngel = (mProgressHead - mProgressFoot) * 360 / 100;
        canvas.drawArc(mRectForCircle, startAngel, sweepAngel, false, mPaint);
    }

    private void drawSuccess(Canvas canvas) {
        canvas.drawPath(mResultPath1, mPaint);
    }

    private void drawFailed(Canvas canvas) {
        canvas.drawPath(mResultPath1, mPaint);
        canvas.drawPath(mResultPath2, mPaint);
    }

    public void setColor(int color) {
        mPaintColor = color;
        mPaint.setColor(mPaintColor);
    }

    /**
     * The next onMeasure replaces the paint width with radius/20, and this value then only insets
     * the radius.
     */
    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
        mPaint.setStrokeWidth(mStrokeWidth);
    }

    /**
     * The pen starts at the check mark's first point; the mark appears only after the arc has
     * closed.
     */
    public void setSuccess() {
        mStatus = SUCCESS;
        mPathPoint1.set(mSuccessPoint1);
        mResultPath1.moveTo(mPathPoint1.x, mPathPoint1.y);
    }

    /**
     * The two cross strokes get separate pens and paths, starting at top-left and bottom-left.
     */
    public void setFailed() {
        mStatus = FAILED;
        mPathPoint1.set(mFailedPoint1);
        mResultPath1.moveTo(mPathPoint1.x, mPathPoint1.y);
        mPathPoint2.set(mFailedPoint3);
        mResultPath2.moveTo(mPathPoint2.x, mPathPoint2.y);
    }
}
