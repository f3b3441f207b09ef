/*
 * Runtime method annotation whose ImplTarget meta-annotation points at the Impl enum, offering the
 * choices BLog, Old and ShopOld.
 */
package com.evsafen.sdk.uelog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.evsafen.standardwormpex.annotation.ImplTarget;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@ImplTarget(type = UELogImplSelect.Impl.class)
public @interface UELogImplSelect {
    enum Impl {
        BLog,
        Old,
        ShopOld
    }
}
