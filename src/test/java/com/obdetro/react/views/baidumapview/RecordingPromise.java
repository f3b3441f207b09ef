/*
 * Records how a promise was settled. Every reject overload funnels into reject(code, message), and
 * that method and resolve both count settlements, so tests can assert exactly one.
 */
package com.obdetro.react.views.baidumapview;

import com.facebook.react.bridge.Promise;

/** Test Promise that keeps what the code settled it with. */
class RecordingPromise implements Promise {
    Object value;
    String code;
    String message;
    int settled;

    @Override public void resolve(Object v) { value = v; settled++; }
    @Override public void reject(String c, String m) { code = c; message = m; settled++; }
    @Override public void reject(String c, Throwable e) { reject(c, e.getMessage()); }
    @Override public void reject(String c, String m, Throwable e) { reject(c, m); }
    /**
     * A reject without a code is recorded as EUNSPECIFIED.
     */
    @Override public void reject(String m) { reject("EUNSPECIFIED", m); }
    @Override public void reject(Throwable e) { reject("EUNSPECIFIED", e.getMessage()); }
}
