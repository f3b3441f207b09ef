/*
 * A draggable floating debug button that holds one icon image, positioned inside a FrameLayout
 * parent by rewriting its margins. Touches on the icon go to a GestureDetector. A confirmed single
 * tap opens GlobalSettingActivity, and a double tap calls clickListener. Meanwhile
 * onInterceptTouchEvent watches the same gesture, and once the finger travels past TOUCH_SLOP it
 * takes the gesture over. onTouchEvent then moves the button and snaps it to the nearer side edge
 * on release. savedLeftMargin and savedTopMargin carry the position across detach and reattach,
 * and the icon scale is kept in the default SharedPreferences.
 */
package com.obdetro.debugbutton.surface;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdetro.debugbutton.ContentLayoutHelper;
import com.obdetro.debugbutton.GlobalSettingActivity;
import com.obdetro.debugbutton.R2;
import com.evsafen.sdk.utils.Logger;

/**
 * <pre>
 *     desc   : 可拖动的悬浮调试按钮，单击打开全局设置，双击触发点击回调
 * </pre>
 */
public class DebugButtonView extends LinearLayout {
  public static final String TAG = "FloatView";
  public View.OnClickListener clickListener;
  public ImageView iconView;
  /**
   * Resting image alpha on the 0–255 scale. It is applied in initIcon and restored on every
   * ACTION_UP or ACTION_CANCEL after a drag darkens the icon to 0x88.
   */
  public int iconAlpha = 21;
  private boolean dragging;
  private float downX;
  private float downY;
  private int savedLeftMargin = 0;// 左边距
  private int savedTopMargin; // 上边距
  /**
   * Field initializers run after super(context), so getContext() is already set here. The
   * constructor's setScale call overwrites this 50dp size.
   */
  private int iconSize = ContentLayoutHelper.dp2px(getContext(), 50.0F);// 图标长宽

  private GestureDetector gestureDetector;// 手势检测器

  /**
   * Measured in raw pixels, not dp, against the distance from the ACTION_DOWN point on each axis
   * separately.
   */
  private static final float TOUCH_SLOP = 50;
  /**
   * Read once from the default display in the constructor. All clamping and snapping use these
   * values.
   */
  private final int screenWidth;
  private final int screenHeight;

  public DebugButtonView(Context context) {
    super(context);
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Point point = new Point();
    wm.getDefaultDisplay().getSize(point);
    screenWidth = point.x;
    screenHeight = point.y;
    savedTopMargin = 0;

    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        // Returning true from onDown makes the icon consume ACTION_DOWN, so it keeps receiving the
        // gesture and the detector can report taps.
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        // onSingleTapConfirmed fires only after the double-tap timeout passes with no second tap,
        // so a double tap never also opens the settings screen. NEW_TASK is required because the
        // context may not be an Activity.
        Intent intent = new Intent(getContext(), GlobalSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        if (clickListener != null) {
          clickListener.onClick(DebugButtonView.this);
        }
        return true;
      }
    });

    // initIcon must run before setScale, because setScale dereferences iconView. The stored scale
    // defaults to 1 and is not written back.
    initIcon(context);
    setScale(PreferenceManager.getDefaultSharedPreferences(context).getFloat(SCALE_KEY, 1f), false);
  }

  /**
   * A compile-time constant, so the constructor can use it even though it is declared below.
   */
  private static final String SCALE_KEY = "debug_button_scale";

  /** 缩放图标；saveToPersist 时保存比例，之后创建的按钮沿用 */
  public void setScale(float scale, boolean saveToPersist) {
    // For example, if 50dp is 150 px and scale is 1.5, the icon becomes 225 px square; the int
    // cast truncates.
    iconSize = (int) (ContentLayoutHelper.dp2px(getContext(), 50.0F) * scale);
    iconView.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
    if (saveToPersist) {
      PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putFloat(SCALE_KEY, scale).apply();
    }
  }

  /** 初始化图标ImageView */
  private void initIcon(Context context) {
    iconView = new ImageView(context);
    iconView.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
    iconView.setImageResource(R2.DrawableIds.debug_button_icon);
    iconView.setImageAlpha(iconAlpha);
    iconView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
      }
    });
    addView(iconView);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Requires the parent to hand out FrameLayout.LayoutParams, otherwise the cast throws. It
    // reapplies the margins stored by setPosition before attachment or by the last drag.
    final FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) getLayoutParams();
    param.topMargin = savedTopMargin;
    param.leftMargin = savedLeftMargin;
    requestLayout();
  }

  /** 初始化位置 */
  public void setPosition(float yPercent, boolean atLeft) {
    // Only fractions from 0 to 1 inclusive are accepted; anything else is logged and ignored.
    if (yPercent < 0 || yPercent > 1) {
      Logger.error(TAG, "Set position illegal! " + yPercent);
      return;
    }

    // The fraction spans the free height. With screenHeight 1920, iconSize 150 and 0.5, top is
    // 885; on the right side with width 1080, left is 930.
    int top = (int) ((screenHeight - iconSize) * yPercent);
    int left = atLeft ? 0 : (screenWidth - iconSize);

    ViewGroup.LayoutParams layoutParams = getLayoutParams();
    // Layout params are null before the view is added, so the values are stashed for
    // onAttachedToWindow.
    if (layoutParams == null) {
      savedLeftMargin = left;
      savedTopMargin = top;
    } else {
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
      params.topMargin = top;
      params.leftMargin = left;
      requestLayout();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final float rx = event.getRawX();
    final float ry = event.getRawY();
    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

    // ACTION_DOWN is not handled here because the icon consumes it. This method only sees the
    // gesture after onInterceptTouchEvent has taken it.
    switch (event.getAction()) {
      case MotionEvent.ACTION_MOVE:
        // 拖动View过程中，图标透明度变深
        iconView.setImageAlpha(0x88);

        // Centers the button under the finger; rx 500 with measured width 150 gives leftMargin
        // 425.
        params.leftMargin = (int) (rx - getMeasuredWidth() / 2);
        params.topMargin = (int) (ry - getMeasuredHeight() / 2);
        requestLayout();

        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        // 抬起后或者取消时，图标透明度变浅
        iconView.setImageAlpha(iconAlpha);

        // 拖动后，新位置在Button的左半边，靠左吸附；拖动后，新位置在Button的右半边，靠右吸附
        if (dragging && (getLeft() + getMeasuredWidth() / 2 >= screenWidth / 2)) {
          // getLeft() is the last completed layout position. With screenWidth 1080, width 150 and
          // left 500, the center 575 is at least 540, so the button snaps to 930. When dragging is
          // unset, the left margin is kept.
          params.leftMargin = screenWidth - getMeasuredWidth();
        } else if (dragging && (getLeft() + getMeasuredWidth() / 2 < screenWidth / 2)) {
          params.leftMargin = 0;
        }
        // The top margin is clamped to the range 0 to screenHeight minus height; ry 20 with height
        // 150 gives -55, which becomes 0.
        params.topMargin = (int) (ry - getMeasuredHeight() / 2);
        if (params.topMargin < 0) {
          params.topMargin = 0;
        }
        if (params.topMargin > screenHeight - getMeasuredHeight()) {
          params.topMargin = screenHeight - getMeasuredHeight();
        }
        requestLayout();
        // Stored so that a detach and reattach restores the position after the drag.
        savedLeftMargin = params.leftMargin;
        savedTopMargin = params.topMargin;
        // Cleared so the next gesture starts as a possible tap.
        dragging = false;
        break;
    }
    return true;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    final float rx = event.getRawX();
    final float ry = event.getRawY();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // The parent sees ACTION_DOWN here even though the icon consumes it, so the start point is
        // always recorded.
        downX = rx;
        downY = ry;
        break;
      case MotionEvent.ACTION_MOVE:
        // A down at (100,100) followed by a move to (160,110) gives dx 60 > 50, so the gesture is
        // stolen. The icon then receives ACTION_CANCEL, and later events go to onTouchEvent.
        if (Math.abs(rx - downX) > TOUCH_SLOP || Math.abs(ry - downY) > TOUCH_SLOP) {
          dragging = true;
          return true;
        }
        break;
    }
    // Returning false leaves taps with the icon's GestureDetector.
    return false;
  }
}
