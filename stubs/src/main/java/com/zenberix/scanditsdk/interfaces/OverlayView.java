// Stand-in for the Belritra barcode SDK's overlay view options (see internal.gui.ScanOverlayImpl).
package com.zenberix.scanditsdk.interfaces;

public interface OverlayView {
    void setProperty(String name, Object value);

    void setGuiStyle(int style);

    void setTorchEnabled(boolean enabled);

    void setBeepEnabled(boolean enabled);

    void setVibrateEnabled(boolean enabled);
}
