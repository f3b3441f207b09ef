package com.evsafen.sdk.utils;

/**
 *
 * <p> 没有返回的回调
 * 相当于{@link android.webkit.ValueCallback}
 *
 * @param <T> 参数类型
 */
public interface ValueCallback2<T> {
    /**
     * 回调
     * @param value 回调参数
     */
    void accept(T value);
}
