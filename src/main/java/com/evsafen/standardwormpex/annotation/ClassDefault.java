/*
 * Type-level, CLASS-retained annotation holding one Class value, which defaults to Object.class
 * when omitted.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ClassDefault {
    Class value() default Object.class;
}
