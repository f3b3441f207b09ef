/*
 * Type-level, CLASS-retained annotation naming a type, which defaults to void.class when omitted,
 * plus an optional array of names for several targets.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ImplTarget {
    Class type() default void.class;

    /**
     * 多个target，使用names命名,optional
     */
    String[] names() default {};
}
