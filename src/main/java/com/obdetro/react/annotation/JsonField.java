package com.obdetro.react.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description ：本注解用于标记字段转换为Json时生成key的名称
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JsonField {

    /**
     * @return 本注解修饰的字段生成的key的值
     */
    String value();

}
