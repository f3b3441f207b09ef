/*
 * A RecyclerView decoration that reserves dividerSize pixels under each item and paints a strip
 * after every visible child. All constructors chain to the two-argument one, which checks the
 * orientation and loads the theme's listDivider drawable. The resource constructor replaces that
 * drawable and uses its intrinsic height. The color constructor keeps the theme drawable and adds
 * a fill Paint, so both are drawn when both exist. onDraw chooses the vertical or horizontal
 * painter by orientation.
 */
package com.obdetro.debugbutton.surface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * <pre>
 *     desc   : 全局配置界面中的RecyclerView分割线
 * </pre>
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
  /** 列表的Orientation */
  private int orientation;
  /** 分割线尺寸 */
  private int dividerSize = 2;
  /** 系统自带属性 */
  private static final int[] ATTRS = new int[] {android.R.attr.listDivider};
  /** 分割线Drawable */
  private Drawable divider;
  /** 分割线画笔 */
  private Paint paint;

  /** 设置分割线 - 通过资源文件id获取 */
  public SpacingItemDecoration(Context context, int orientation, int dividerId) {
    this(context, orientation);
    divider = ContextCompat.getDrawable(context, dividerId);
    // The reserved gap equals the drawable's natural height in pixels.
    dividerSize = divider.getIntrinsicHeight();
  }

  /** 设置分割线色值和大小 */
  public SpacingItemDecoration(Context context, int orientation, int dividerHeight, int dividerColor) {
    this(context, orientation);
    // Height is in pixels and is used both for the item offset and for the strip thickness.
    dividerSize = dividerHeight;
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(dividerColor);
    paint.setStyle(Paint.Style.FILL);
  }

  /** 分割线的默认处理方式，直接通过系统样式设置 */
  public SpacingItemDecoration(Context context, int orientation) {
    // Only LinearLayoutManager.VERTICAL or HORIZONTAL is accepted; any other value throws
    // IllegalArgumentException.
    if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
      throw new IllegalArgumentException("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u53c2\u6570\uff01");
    }
    this.orientation = orientation;

    // Resolved from the context's theme. The result may be null, and both draw methods check for
    // that before drawing. recycle() must follow the read.
    final TypedArray a = context.obtainStyledAttributes(ATTRS);
    divider = a.getDrawable(0);
    a.recycle();
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);
    // The gap goes at each item's bottom, whichever orientation is set.
    outRect.set(0, 0, 0, dividerSize);
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    super.onDraw(c, parent, state);
    if (orientation == LinearLayoutManager.VERTICAL) {
      drawVertical(c, parent);
    } else {
      drawHorizontal(c, parent);
    }
  }

  /** 绘制分割线，充满父容器 */
  private void drawVertical(Canvas c, RecyclerView parent) {
    // Here top and bottom hold the horizontal extent, from left padding to width minus right
    // padding.
    int top = parent.getPaddingLeft();
    int bottom = parent.getMeasuredWidth() - parent.getPaddingRight();
    int childSize = parent.getChildCount();
    for (int i = 0; i < childSize; i++) {
      View child = parent.getChildAt(i);
      RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
      // The strip starts below the child's bottom margin; a child bottom of 200 with margin 0 and
      // size 2 spans y 200–202.
      int rightStart = child.getBottom() + layoutParams.bottomMargin;
      int rightEnd = rightStart + dividerSize;
      if (divider != null) {
        divider.setBounds(top, rightStart, bottom, rightEnd);
        divider.draw(c);
      }
      // The color strip is painted over any drawable strip at the same bounds.
      if (paint != null) {
        c.drawRect(top, rightStart, bottom, rightEnd, paint);
      }
    }
  }

  /** 绘制分割线，充满父容器 */
  private void drawHorizontal(Canvas c, RecyclerView parent) {
    // The strip spans the height inside the vertical padding.
    int top = parent.getPaddingTop();
    int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
    int childSize = parent.getChildCount();
    for (int i = 0; i < childSize; i++) {
      View child = parent.getChildAt(i);
      RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
      // The strip starts right of the child's right margin and is dividerSize pixels wide.
      int leftStart = child.getRight() + layoutParams.rightMargin;
      int leftEnd = leftStart + dividerSize;
      if (divider != null) {
        divider.setBounds(leftStart, top, leftEnd, bottom);
        divider.draw(c);
      }
      if (paint != null) {
        c.drawRect(leftStart, top, leftEnd, bottom, paint);
      }
    }
  }
}
