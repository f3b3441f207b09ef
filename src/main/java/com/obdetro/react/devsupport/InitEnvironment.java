/*
 * Carries no data or behaviour; each constant only names one bundle source.
 */
package com.obdetro.react.devsupport;

/**
 * JS 包的加载环境：本地开发服务、测试分支、线上包。
 */
public enum InitEnvironment {
    DEV,
    BETA,
    RELEASE
}
