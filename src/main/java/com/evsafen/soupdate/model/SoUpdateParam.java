/*
 * Carries the three query values that SoUpdateChecker formats into its URL. pid defaults to
 * SO_PID, vid comes from the constructor and gid is fetched from GidHelper.
 */
package com.evsafen.soupdate.model;

import com.evsafen.sdk.annotation.Keep;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.Serializable;

/**
 * 代码升级检查的request参数
 */
@Keep
public class SoUpdateParam implements Serializable {
    public static final int SO_VID = 8010001;
    private static final long serialVersionUID = 1L;
    public static final String SO_PID = "20001";

    public int vid;
    public String gid;
    public String pid = SO_PID;

    public SoUpdateParam(int vid) {
        this.vid = vid;
        // gid is read once here, so a later change in GidHelper does not reach an existing param.
        this.gid = GidHelper.getInstance(ApplicationUtil.getApplication()).getGid();
    }
}
