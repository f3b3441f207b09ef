package com.evsafen.standardwormpex.application;

import com.evsafen.standardwormpex.annotation.ImplTarget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 异步初始化, 逐个post执行
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@ImplTarget(names = "android.app.Application")
public @interface AsyncInit {}
