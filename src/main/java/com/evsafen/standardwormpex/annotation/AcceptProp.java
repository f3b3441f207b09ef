/*
 * CLASS-retained annotation for methods and fields with an optional name and defaultValue.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface AcceptProp {
    // Sentinel default that lets a reader tell "no default given" apart from an explicit empty
    // string.
    String NOTHING_DEFAULT_VALUE = "#*AcceptPropNothingDefaultValue#*";

    String name() default "";

    String defaultValue() default NOTHING_DEFAULT_VALUE;
}
