package com.obdetro.react.views.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Spinning arc that closes into a full circle and then draws a tick or a cross.
 */
public class CircleCheckView extends View {

    // Animation states
    private static final int STATE_SPIN = 0;
    private static final int STATE_TICK = 1;
    private static final int STATE_CROSS = 2;
    private static final int STATE_DONE = 3;


    // Progress
    private static final int MAX_PROGRESS = 100;
    private static final int GROW_LIMIT = 95;
    private static final int SHRINK_LIMIT = 5;

    // Colors
    private static final int DEFAULT_COLOR = 0xFF00BCD4;

    // Stroke width
    private static final float DEFAULT_STROKE_WIDTH = 5f;


    // Animation
    private int state = STATE_SPIN;
    private boolean growing;
    private int head;
    private int tail;

    // Paint
    private int color = DEFAULT_COLOR;
    private float strokeWidth = DEFAULT_STROKE_WIDTH;

    // Drawing
    private RectF bounds;
    private Paint paint;

    private Path tickPath;
    private PointF tickStart;
    private PointF tickCursor;
    private PointF tickMid;
    private PointF tickEnd;
    private float tickStepX;
    private float tickStepY;

    private Path crossPath;
    private PointF cornerTopLeft;
    private PointF cornerBottomRight;
    private PointF cornerBottomLeft;
    private PointF cornerTopRight;
    private PointF crossCursor;
    private float crossStepX;
    private float crossStepY;


    public CircleCheckView(Context context) {
        super(context);
        initObjects();
    }

    public CircleCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initObjects();
    }

    public CircleCheckView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initObjects();
    }

    private void initObjects() {
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        bounds = new RectF();
        tickPath = new Path();
        crossPath = new Path();
        tickStart = new PointF();
        tickCursor = new PointF();
        tickMid = new PointF();
        tickEnd = new PointF();
        crossCursor = new PointF();
        cornerTopLeft = new PointF();
        cornerBottomRight = new PointF();
        cornerBottomLeft = new PointF();
        cornerTopRight = new PointF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int cx = getMeasuredWidth() / 2;
        int cy = getMeasuredHeight() / 2;
        // Radius is the smallest dimension
        float radius =
                getMeasuredWidth() < getMeasuredHeight() ? cx - strokeWidth : cy - strokeWidth;
        // The stroke is rescaled to one twentieth of the radius here, replacing any value from
        // setStrokeWidth on each measure.
        paint.setStrokeWidth(radius / 20);
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        tickStart.set(cx - (2f / 3) * radius, cy);
        tickMid.set(cx - (1f / 6) * radius, cy + (1f / 2) * radius);
        tickEnd.set(cx + (2f / 3) * radius, cy - (1f / 4) * radius);
        // The first tick leg takes 30 steps; the second leg reuses the same step with y negated,
        // so it rises at the first leg's slope.
        tickStepX = (tickMid.x - tickStart.x) / 30.0F;
        tickStepY = (tickMid.y - tickStart.y) / 30.0F;
        cornerTopLeft.set(cx - (1f / 2) * radius, cy - (1f / 2) * radius);
        cornerBottomRight.set(cx + (1f / 2) * radius, cy + (1f / 2) * radius);
        cornerBottomLeft.set(cornerTopLeft.x, cornerBottomRight.y);
        cornerTopRight.set(cornerBottomRight.x, cornerTopLeft.y);
        // Each cross diagonal takes 30 steps of equal x and y size.
        crossStepX = (cornerBottomRight.x - cornerTopLeft.x) / 30.0F;
        crossStepY = (cornerBottomRight.y - cornerTopLeft.y) / 30.0F;
    }

    /**
     * Main animation logic
     *
     * @param canvas The draw canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each frame updates direction, advances the arc, draws it, then draws the icon once the
        // circle has closed.
        updateDirection();
        advance();

        drawArc(canvas);

        if (isComplete()) {
            if (state == STATE_TICK) {
                animateTick();
                drawTickPath(canvas);
            } else if (state == STATE_CROSS) {
                animateCross();
                drawBothPaths(canvas);
            }
        }

        // Keep animating
        if (state != STATE_DONE) postInvalidateDelayed(5);
    }

    /**
     * Update the growing flag in response to the current progress
     * This has the effect of toggling between growing and shinking
     * states
     */
    private void updateDirection() {
        if (state == STATE_SPIN) {
            // Both ends wrap modulo 100, so this difference can be negative once head has wrapped
            // and tail has not.
            int progress = head - tail;
            if (progress > GROW_LIMIT) {
                growing = true;
            } else if (progress < SHRINK_LIMIT) {
                growing = false;
            }
        }
    }

    /**
     * Advance the arc based on the current dierction
     */
    private void advance() {
        if (state == STATE_SPIN) { // Spinning arc
            if (growing) {
                // Growing moves tail faster than head, so the arc shortens; the flag is set when
                // the gap exceeds 95.
                head = (head + 1) % MAX_PROGRESS;
                tail = (tail + 2) % MAX_PROGRESS;
            } else { // shrinking
                // Head outruns tail by 1 per frame, so the arc lengthens after the gap drops below
                // 5.
                head = (head + 2) % MAX_PROGRESS;
                tail = (tail + 1) % MAX_PROGRESS;
            }
        } else if (state == STATE_TICK || state == STATE_CROSS) { // Arc fill before icon drawn
            if (head < MAX_PROGRESS) {
                // The head grows by 2 per frame with tail pinned at 0 until the circle closes at
                // 100.
                head += 2;
                tail = 0;
            }
        }
    }

    /**
     * Modify the tickCursor position and the tickPath to complete
     * the current tick line segment
     */
    private void animateTick() {
        // The first leg runs down to tickMid, then the second leg climbs until the cursor passes
        // tickEnd.
        if (tickCursor.x < tickMid.x) {
            tickCursor.x += tickStepX;
            tickCursor.y += tickStepY;
        } else if (tickCursor.x < tickEnd.x) {
            tickCursor.x += tickStepX;
            tickCursor.y -= tickStepY;
        } else {
            state = STATE_DONE; // Process complete
        }
        tickPath.lineTo(tickCursor.x, tickCursor.y);
    }

    /**
     * Modify the cross to complete the current line segment
     */
    private void animateCross() {
        // The first diagonal runs top-left to bottom-right using tickCursor and tickPath; the
        // second runs bottom-left to top-right.
        if (tickCursor.x < cornerBottomRight.x) {
            tickCursor.x += crossStepX;
            tickCursor.y += crossStepY;
            tickPath.lineTo(tickCursor.x, tickCursor.y);
        } else if (crossCursor.x < cornerTopRight.x) {
            crossCursor.x += crossStepX;
            crossCursor.y -= crossStepY;
            crossPath.lineTo(crossCursor.x, crossCursor.y);
        } else {
            state = STATE_DONE; // Process Complete
        }
    }

    /**
     * Is the initial roll rolling complete
     *
     * @return true if complete
     */
    private boolean isComplete() {
        return head >= MAX_PROGRESS;
    }

    private void drawArc(Canvas canvas) {
        // Integer arithmetic: a gap of 50 gives a sweep of 180 and tail 25 gives a start of 90
        // degrees.
        float sweepAngle = (head - tail) * 360 / MAX_PROGRESS;
        float startAngle = (tail * 360 / MAX_PROGRESS);
        canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
    }

    private void drawTickPath(Canvas canvas) {
        canvas.drawPath(tickPath, paint);
    }

    private void drawBothPaths(Canvas canvas) {
        canvas.drawPath(tickPath, paint);
        canvas.drawPath(crossPath, paint);
    }

    /**
     * Set the color of the circle and tick
     *
     * @param color int color value
     */
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    /**
     * Set the width of the circular progress bar and check mark
     *
     * @param width pixel width
     */
    public void setStrokeWidth(float width) {
        // This value also feeds the radius on the next measure, where the paint width is reset to
        // radius/20.
        strokeWidth = width;
        paint.setStrokeWidth(width);
    }

    /**
     * Start drawing the tick mark. This terminates the current spin process
     */
    public void startTick() {
        // Paths are never reset, so a second call adds a new subpath to the existing drawing.
        state = STATE_TICK;
        tickCursor.set(tickStart);
        tickPath.moveTo(tickCursor.x, tickCursor.y);
    }

    /**
     * Start drawing the cross. This terminates the current spin process
     */
    public void startCross() {
        state = STATE_CROSS;
        // tickCursor and tickPath are reused as the first cross diagonal.
        tickCursor.set(cornerTopLeft);
        tickPath.moveTo(tickCursor.x, tickCursor.y);
        crossCursor.set(cornerBottomLeft);
        crossPath.moveTo(crossCursor.x, crossCursor.y);
    }
}
