/*
 * Build-time lookup table that maps an annotation type to the classes carrying it.
 */
package com.evsafen.standardwormpex.generated;

import com.obdetro.react.init.ReactPackageRegistration;
import com.obdetro.react.packages.RNXReactPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册表: 被注解标记的类, 由AnnotationFinder反射调用{@link #getProvideList(Class)}
 * <p>
 * 只列出在构建中的类
 */
public class ProvideClass {

    public static List<Class> getProvideList(Class annotationClass) {
        List<Class> list = new ArrayList<>();
        // The annotation type is compared by identity; any other annotation yields a new, empty,
        // modifiable list, never null.
        if (annotationClass == ReactPackageRegistration.class) {
            list.add(RNXReactPackage.class);
        }
        return list;
    }
}
