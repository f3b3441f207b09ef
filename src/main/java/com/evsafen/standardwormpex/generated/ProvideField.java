package com.evsafen.standardwormpex.generated;

import com.evsafen.BuildEnvConfig;
import com.evsafen.sdk.certificate.CertificatePinner2;
import com.evsafen.standardwormpex.annotation.AcceptAutoProp;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.garronix.customer.android.AppBuildConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册表: 被AcceptProp/AcceptAutoProp标记的静态字段和构建属性值, 每项为{类, 字段名, 值},
 * 没有配置的属性取注解的defaultValue; 由AnnotationFinder反射调用{@link #getProvideList(Class)}
 * <p>
 * 只列出在构建中的类
 */
public class ProvideField {

    public static List<Object[]> getProvideList(Class annotationClass) {
        List<Object[]> list = new ArrayList<>();
        if (annotationClass == AcceptProp.class) {
            list.add(new Object[]{BuildEnvConfig.class, "pid", "YOUR_PID"});
            list.add(new Object[]{BuildEnvConfig.class, "vid", "YOUR_VID"});
            list.add(new Object[]{CertificatePinner2.class, "pins", "YOUR_CERTIFICATE_SHA256_PINS"});
        } else if (annotationClass == AcceptAutoProp.class) {
            list.add(new Object[]{BuildEnvConfig.class, "variantName", AppBuildConfig.BUILD_TYPE});
        }
        return list;
    }
}
