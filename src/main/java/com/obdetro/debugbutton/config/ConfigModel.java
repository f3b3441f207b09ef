/*
 * Mutable holder: only the project id is fixed, while the public maps and sets start empty and are
 * filled in place.
 */
package com.obdetro.debugbutton.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一个项目的调试配置：各构建类型（dev、beta、prod 及自定义）下每个配置项的取值。
 */
public class ConfigModel {
    public final String mProjectId;
    /** 构建类型 -> (配置项 -> 值) */
    public Map<String, Map<String, String>> mBuildTypeNameAndValues = new HashMap<>();
    /** 全部配置项名 */
    public Set<String> mValueNames = new HashSet<>();
    /** 配置项 -> 可选值 */
    public Map<String, List<String>> mValueNameAndExtraValue = new HashMap<>();
    /** 配置文件自带的构建类型（其余为用户自定义） */
    public Set<String> mBuildInType = new HashSet<>();

    /**
     * Takes only the id; all other data must be added to the fields afterwards.
     */
    public ConfigModel(String projectId) {
        mProjectId = projectId;
    }
}
