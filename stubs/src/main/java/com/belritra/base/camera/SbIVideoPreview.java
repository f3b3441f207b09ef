// Stand-in for the Belritra barcode SDK's video preview: the view the camera image is shown in,
// reporting its surface's life to a callback.
package com.belritra.base.camera;

import android.view.View;

public interface SbIVideoPreview {
    View getView();

    interface Callback {
        void created(SbIVideoPreview preview, int width, int height);

        void changed(SbIVideoPreview preview, int width, int height);

        void destroyed(SbIVideoPreview preview);
    }
}
