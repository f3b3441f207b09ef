// Stand-in for the Belritra barcode SDK's camera: makes the preview view. The preview here is a
// plain view that reports created/changed/destroyed as it is attached, sized and detached; no
// camera image is drawn into it.
package com.belritra.base.camera;

import android.content.Context;
import android.view.View;

import com.belritra.barcodepicker.ScanSettings;
import com.belritra.base.camera.profiles.DeviceProfile;

public interface SbICamera {

    enum CameraFacing {
        BACK, FRONT
    }

    static SbIVideoPreview createPreviewSurface(Context context, final SbIVideoPreview.Callback callback,
                                                DeviceProfile profile, ScanSettings settings) {
        return new PreviewView(context, callback);
    }

    class PreviewView extends View implements SbIVideoPreview {
        private final SbIVideoPreview.Callback mCallback;
        private boolean mCreated;

        PreviewView(Context context, SbIVideoPreview.Callback callback) {
            super(context);
            mCallback = callback;
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            mCreated = true;
            mCallback.created(this, getWidth(), getHeight());
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (mCreated) {
                mCallback.changed(this, w, h);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            mCreated = false;
            mCallback.destroyed(this);
            super.onDetachedFromWindow();
        }
    }
}
