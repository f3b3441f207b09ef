/*
 * A generic single-method callback, so it can be written as a lambda taking the result.
 */
package com.obdetro.react.utils;

/**
 * 带一个结果的回调。
 */
public interface Callback<T> {
    void run(T result);
}
