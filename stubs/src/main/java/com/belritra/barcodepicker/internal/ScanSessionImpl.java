// Stand-in for the Belritra barcode SDK's scan session: the codes of one scan. The stand-in
// engine decodes nothing, so no session is ever handed out.
package com.belritra.barcodepicker.internal;

import com.belritra.barcodepicker.ScanSession;
import com.zenberix.scanditsdk.interfaces.ScanSessionWrapper;

public class ScanSessionImpl implements ScanSession, ScanSessionWrapper {
}
