/*
 * Immutable option set: the Builder holds the three settable values, build copies them into a new
 * FaceTrackOption, and the getters return them.
 */
package com.obdetro.react.modules.facepp;

/**
 * Options of one face tracking run, made with a Builder. Tracking uses the front camera with the
 * preview unrotated; a face rect resource of 0 draws no rects over the preview.
 */
public class FaceTrackOption {
    private final int resourceId;
    private final boolean recognizeEnabled;
    private final boolean trackEnabled;

    private FaceTrackOption(Builder builder) {
        this.resourceId = builder.resourceId;
        this.recognizeEnabled = builder.recognizeEnabled;
        this.trackEnabled = builder.trackEnabled;
    }

    /**
     * Fixed values: rotation is always 0 and isCameraFront always true, and the builder has no
     * setter for either.
     */
    public float getRotation() {
        return 0;
    }

    public boolean isCameraFront() {
        return true;
    }

    public int getResourceId() {
        return resourceId;
    }

    public boolean isRecognizeEnabled() {
        return recognizeEnabled;
    }

    public boolean isTrackEnabled() {
        return trackEnabled;
    }

    public static class Builder {
        private int resourceId;
        private boolean recognizeEnabled;
        /**
         * Builder defaults: resource 0 (no rects drawn), recognition off, tracking on.
         */
        private boolean trackEnabled = true;

        public Builder setFaceRectResource(int resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        public Builder setRecognizeEnabled(boolean recognizeEnabled) {
            this.recognizeEnabled = recognizeEnabled;
            return this;
        }

        public Builder setTrackEnabled(boolean trackEnabled) {
            this.trackEnabled = trackEnabled;
            return this;
        }

        public FaceTrackOption build() {
            return new FaceTrackOption(this);
        }
    }
}
