/*
 * Annotation for methods and fields that selects one AutoProp constant. Each constant records a
 * value type through getPropType, String for VARIANT_NAME. CLASS retention keeps it in class files
 * but hides it from runtime reflection.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface AcceptAutoProp {
    AutoProp autoProp();

    enum AutoProp {
        VARIANT_NAME(String.class);
        private final Class propType;

        AutoProp(Class propType) {
            this.propType = propType;
        }

        public Class getPropType() {
            return propType;
        }
    }
}
