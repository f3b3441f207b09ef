/*
 * Draws the wheel on a canvas, with the current item centered between two dividers and dimmed
 * neighbours around it, and measures itself five rows tall. Each half row of drag moves
 * currentItem by one, plays the optional sound and keeps the leftover offset so rows move
 * smoothly. On release the offset snaps to zero, and a NotifyListenersTask is posted only if the
 * item changed. Cyclic mode wraps every index with modulo; otherwise the ends stop the wheel.
 */
package com.obdetro.react.views.picker.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器: 显示adapter的若干项, 选中项居中; 手指上下拖动换项, 松手后通知监听者.
 * setCurrentItem 只改显示, 不通知.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    private static final int DEFAULT_TEXT_COLOR = 0xFF333333;
    private static final int DIVIDER_COLOR = 0xFFDDDDDD;

    /**
     * Package-private. setOnItemSelectedListeners appends to it rather than replacing, so one
     * listener added twice appears twice.
     */
    final List<OnWheelChangedListener> changedListeners = new ArrayList<>();

    public boolean initialized = false;

    private WheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private String label;
    private int textColor = DEFAULT_TEXT_COLOR;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SoundPool soundPool;
    private int soundId;

    // 拖动
    private boolean dragging;
    private float lastY;
    /**
     * Pixels dragged that have not yet become item changes. After scrollByOffset it stays within
     * half a row, and positive means the finger moved down.
     */
    private float offset;
    /**
     * The item centered when the gesture began, compared on release to decide whether to post the
     * notify task.
     */
    private int itemAtDown;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Keeps currentItem inside the new adapter: with 3 items and currentItem 7 it becomes 2,
        // and with none it becomes 0.
        if (adapter != null && currentItem >= adapter.getItemsCount()) {
            currentItem = Math.max(0, adapter.getItemsCount() - 1);
        }
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // Cyclic wrap: with 10 items, -1 becomes 9 and 12 becomes 2. The extra + count makes
            // Java's negative remainder non-negative.
            index = ((index % count) + count) % count;
        }
        currentItem = index;
        invalidate();
    }

    /** 字号(像素), 不大于0时保持原字号 */
    public void setTextSize(float textSize) {
        if (textSize > 0) {
            paint.setTextSize(textSize);
            requestLayout();
            invalidate();
        }
    }

    public void setTextColor(Integer color) {
        textColor = color == null ? DEFAULT_TEXT_COLOR : color;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /** 换项时的声音, pool为null时无声 */
    public void setSound(SoundPool soundPool, int soundId) {
        this.soundPool = soundPool;
        this.soundId = soundId;
    }

    public void setClickSound(SoundPool soundPool, int soundId) {
        setSound(soundPool, soundId);
    }

    public void setOnItemSelectedListeners(OnWheelChangedListener listener) {
        changedListeners.add(listener);
    }

    private int getItemHeight() {
        // Each row is twice the text size rounded up: 16sp at density 2 is 32px, giving 64px rows.
        return (int) Math.ceil(paint.getTextSize() * 2);
    }

    private String getItemText(int index) {
        Object item = adapter.getItem(index);
        return item == null ? "" : item.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            width = Math.max(width, paint.measureText(getItemText(i)));
        }
        if (label != null) {
            width += paint.measureText(label);
        }
        // Width is the widest item text plus the label, padding and one row height; height is five
        // rows plus padding.
        int w = (int) Math.ceil(width) + getPaddingLeft() + getPaddingRight() + getItemHeight();
        int h = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        paint.setColor(DIVIDER_COLOR);
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // Offset from a row's center to the text baseline, so the text sits vertically centered on
        // y.
        float baseline = -(paint.descent() + paint.ascent()) / 2f;
        // Three rows each side of center, seven in all, so a row sliding in during a drag is
        // already drawn.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + i * itemHeight + offset;
            String text = getItemText(index);
            if (i == 0 && label != null) {
                text = text + label;
            }
            // setColor also resets alpha, so alpha is applied after it on every row: full for the
            // center row and 110 of 255 for the rest.
            paint.setColor(textColor);
            paint.setAlpha(i == 0 ? 255 : 110);
            canvas.drawText(text, centerX, y + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for a disabled or empty wheel lets the touch go to other views.
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The first down or move of a gesture only records the start, and movement counts
                // from the next event.
                if (!dragging) {
                    dragging = true;
                    lastY = event.getY();
                    itemAtDown = currentItem;
                    return true;
                }
                offset += event.getY() - lastY;
                lastY = event.getY();
                scrollByOffset();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Dropping the leftover offset snaps the centered item into place.
                offset = 0;
                invalidate();
                if (currentItem != itemAtDown) {
                    // Posted so it runs after this touch event returns, and only when the item
                    // differs from the one at the start of the gesture.
                    post(new NotifyListenersTask(this));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    // 手指下移一项高度 -> 前一项居中, 上移 -> 后一项
    private void scrollByOffset() {
        int itemHeight = getItemHeight();
        int count = getItemsCount();
        // Example with 64px rows: offset 40 exceeds 32, so the previous item is centered and
        // offset becomes 40 - 64 = -24. The loop handles a drag of several rows in one event.
        while (Math.abs(offset) > itemHeight / 2f) {
            int next = currentItem + (offset > 0 ? -1 : 1);
            if (cyclic) {
                next = ((next % count) + count) % count;
            } else if (next < 0 || next >= count) {
                // At a non-cyclic end the offset is dropped and the loop stops, so the wheel
                // cannot be pulled past the first or last item.
                offset = 0;
                return;
            }
            currentItem = next;
            offset += offset > 0 ? -itemHeight : itemHeight;
            if (soundPool != null) {
                soundPool.play(soundId, 1, 1, 0, 0, 1);
            }
        }
    }
}
