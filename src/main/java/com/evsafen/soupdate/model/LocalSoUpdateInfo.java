/*
 * Serializable pair of vid and checksum; LOCAL_SO_UPDATE_INFO_KEY is the key name declared
 * alongside it.
 */
package com.evsafen.soupdate.model;

import com.evsafen.sdk.annotation.Keep;

import java.io.Serializable;

/**
 * 保存的本地代码更新信息
 */
@Keep
public class LocalSoUpdateInfo implements Serializable {
    public static final String LOCAL_SO_UPDATE_INFO_KEY = "LocalSoUpdateInfoKey";
    private static final long serialVersionUID = 1L;
    public int vid;
    public String checksum;
}
