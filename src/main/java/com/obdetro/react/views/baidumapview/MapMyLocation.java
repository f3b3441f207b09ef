/*
 * A plain Android View with the three standard constructors and no behaviour of its own beyond
 * View.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapMyLocation extends View {

    public MapMyLocation(Context context) {
        super(context);
    }

    public MapMyLocation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapMyLocation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
