/*
 * Gives a map overlay view a string id that callers can read back.
 */
package com.obdetro.react.views.baidumapview.overlays;

public interface IdentifiableOverlay {
    String getOverlayId();
}
