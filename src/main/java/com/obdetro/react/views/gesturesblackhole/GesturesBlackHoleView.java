/*
 * A React view group that, at the start of each gesture, asks its ancestors not to intercept, then
 * dispatches normally.
 */
package com.obdetro.react.views.gesturesblackhole;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.facebook.react.views.view.ReactViewGroup;

/**
 * 落在其中的手势不再外传: 手势一开始就让外层(滚动容器等)不得拦截, 触摸只交给自己和子View.
 */
public class GesturesBlackHoleView extends ReactViewGroup {

  public GesturesBlackHoleView(Context context) {
    super(context);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    ViewParent parent = getParent();
    // Only on ACTION_DOWN: Android clears the disallow flag at each new gesture's down, so setting
    // it once per gesture keeps it for the rest.
    if (parent != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      parent.requestDisallowInterceptTouchEvent(true);
    }
    return super.dispatchTouchEvent(ev);
  }
}
