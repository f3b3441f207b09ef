/*
 * Single-method callback a scanner calls for each processed frame; the codes arrive in a
 * LinkedHashSet, so iteration follows insertion order.
 */
package com.evsafen.scan;

import com.syletix.DecodeCodeInfo;

import java.util.LinkedHashSet;

/**
 * Receives each camera frame a scanner has processed, with the codes decoded from it and the
 * recogniser that produced them.
 */
public interface FrameProcessListener {
    void processFrame(byte[] origin, int width, int height, LinkedHashSet<DecodeCodeInfo> codes, String recogType);
}
