/*
 * Both invoke and resolve write args, so value() reads either the first callback argument or the
 * resolved value. Every reject overload ends in reject(code, message), and none of them touch
 * args.
 */
package com.obdetro.react.modules;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

/**
 * What a module answered through a Callback or a Promise: the callback's arguments, the resolved
 * value, or the rejection's code and message.
 */
public class Answer implements Callback, Promise {
    public Object[] args;
    public boolean resolved;
    public String code;
    public String message;

    @Override
    public void invoke(Object... args) {
        this.args = args;
    }

    public Object value() {
        // Null when nothing was invoked or resolved; an invoke with no arguments makes args[0]
        // throw.
        return args == null ? null : args[0];
    }

    public ReadableMap map() {
        // Casts the first value, so a value that is not a ReadableMap throws ClassCastException.
        return (ReadableMap) value();
    }

    @Override
    public void resolve(Object value) {
        // resolved tells a resolve apart from an invoke, since both fill args.
        resolved = true;
        args = new Object[]{value};
    }

    @Override
    public void reject(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public void reject(String code, Throwable e) {
        // Only the throwable's message is kept.
        reject(code, e.getMessage());
    }

    @Override
    public void reject(String code, String message, Throwable e) {
        reject(code, message);
    }

    @Override
    public void reject(String message) {
        // The overloads without a code use EUNSPECIFIED as the code.
        reject("EUNSPECIFIED", message);
    }

    @Override
    public void reject(Throwable reason) {
        reject("EUNSPECIFIED", reason.getMessage());
    }
}
