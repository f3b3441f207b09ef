// Stand-in for the Belritra barcode SDK's error indicator: a text view over the picker that shows
// why scanning does not run. setText(String) is the path camera-access errors take (subclasses
// override it); engine status errors are shown by setText(ContextStatusException).
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.belritra.recognition.ContextStatusException;

public class ErrorIndicator extends TextView {

    public ErrorIndicator(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public void setText(String text) {
        super.setText((CharSequence) text);
    }

    public void setText(ContextStatusException exception) {
        super.setText((CharSequence) exception.getMessage());
    }
}
