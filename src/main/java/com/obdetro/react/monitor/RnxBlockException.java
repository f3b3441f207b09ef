/*
 * Unchecked, so it can be thrown without throws clauses; it carries only a message.
 */
package com.obdetro.react.monitor;

/**
 * js/native线程堵塞时抛出
 */
public class RnxBlockException extends RuntimeException {

    public RnxBlockException(String message) {
        super(message);
    }
}
