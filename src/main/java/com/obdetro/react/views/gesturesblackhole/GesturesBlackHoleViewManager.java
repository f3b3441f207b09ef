/*
 * Exposes a view manager named RNXGesturesBlackHoleView that keeps every ReactViewManager prop and
 * behaviour but creates GesturesBlackHoleView instances.
 */
package com.obdetro.react.views.gesturesblackhole;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;

public class GesturesBlackHoleViewManager extends ReactViewManager {

  @Override
  public ReactViewGroup createViewInstance(ThemedReactContext context) {
    return new GesturesBlackHoleView(context);
  }

  @Override
  public String getName() {
    return "RNXGesturesBlackHoleView";
  }
}
