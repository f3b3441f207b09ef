/*
 * Turns each setText call of the library's ErrorIndicator into a callback on an optional
 * NoCameraAccessListener.
 */
package com.obdetro.react.modules.qrcode;

import android.content.Context;

import com.belritra.barcodepicker.internal.gui.ErrorIndicator;

public class NoCameraErrorIndicator extends ErrorIndicator {
    private NoCameraAccessListener noCameraListener;
    public NoCameraErrorIndicator(Context context) {
        super(context);
    }

    public void setOnNoCameraAccessListener(NoCameraAccessListener listener) {
        this.noCameraListener = listener;
    }

    /**
     * The text itself is discarded, and nothing happens while no listener is registered.
     */
    @Override
    public void setText(String str) {

        if (noCameraListener != null) {
            noCameraListener.onNoCameraAccess();
        }
    }
}
