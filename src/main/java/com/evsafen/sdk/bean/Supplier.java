package com.evsafen.sdk.bean;

/**
 * Supplier&lt;T&gt;是无输入有输出的函数。
 * @param <T> 输出类型
 */
public interface Supplier<T> {

    /**
     * @return 返回T类型的结果
     */
    T get();

}
