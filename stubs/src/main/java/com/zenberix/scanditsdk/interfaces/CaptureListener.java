// Stand-in for the Belritra barcode SDK's legacy capture listener: would be given each camera frame.
// The stand-in engine captures no frame, so it is only held and has no member the project calls.
package com.zenberix.scanditsdk.interfaces;

public interface CaptureListener {
}
