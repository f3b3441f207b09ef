/*
 * Holds a pin's label text and a maximum label width fraction. The label is pushed to a callout
 * TextView only once that public field has been set from outside.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MapPinView extends View {
    private Context mContext;

    public TextView mCallout;

    private String label;

    private float maxLabelWidthPercentage;

    public MapPinView(Context context) {
        super(context);
        mContext = context;
    }

    public MapPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MapPinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Without a callout the label is only stored. With one, the text is applied and a relayout is
     * requested so the callout can resize.
     */
    public void setLabel(String label) {
        this.label = label;
        if(mCallout != null){
            mCallout.setText(label);
            requestLayout();
        }
    }

    public float getMaxLabelWidthPercentage() {
        return maxLabelWidthPercentage;
    }

    public void setMaxLabelWidthPercentage(float maxLabelWidthPercentage) {
        this.maxLabelWidthPercentage = maxLabelWidthPercentage;
    }
}
