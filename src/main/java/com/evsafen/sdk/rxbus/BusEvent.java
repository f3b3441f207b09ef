/*
 * An event posted on RxBus, made of an integer code, normally from IdRegistry.register, and an
 * optional payload.
 */
package com.evsafen.sdk.rxbus;

public class BusEvent {
    /**
     * Placeholder data for events built with only a code.
     */
    public static final Object EMPTY = new Object();
    public final int code;
    public final Object data;

    public BusEvent(int code) {
        this.code = code;
        this.data = EMPTY;
    }

    public BusEvent(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    @Override
    public String toString() {
        return "t:" + IdRegistry.lookup(code) + "\td:" + data;
    }
}
