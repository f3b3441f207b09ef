package com.evsafen.standardwormpex.generated;

import android.app.Application;

import com.evsafen.BuildEnvConfig;
import com.evsafen.standardwormpex.annotation.InitTask;
import com.evsafen.standardwormpex.application.SyncInit;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册表: 被SyncInit/AsyncInit等注解标记的静态方法, 按执行顺序排列; 由AnnotationFinder反射调用
 * {@link #getProvideList(Class)}
 * <p>
 * 只列出在构建中的类
 */
public class ProvideMethod {

    public static List<InitTask> getProvideList(Class annotationClass) {
        List<InitTask> list = new ArrayList<>();
        if (annotationClass == SyncInit.class) {
            list.add(new InitTask<>(BuildEnvConfig.class, "init", Application.class));
        }
        return list;
    }
}
