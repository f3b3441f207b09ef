/*
 * Event ids come from IdRegistry once, when the class is first loaded, and subscribers compare
 * against these constants.
 */
package com.obdetro.reswizard.event;

import com.evsafen.sdk.rxbus.IdRegistry;

/**
 * 离线包更新过程在 RxBus 上发出的事件。
 * UPDATE_STATUS 的数据为 [状态码]，UPDATE_PROGRESS 的数据为 [进度, 是否已完成]。
 */
public class ResEvents {
    public final static int UPDATE_STATUS = IdRegistry.register("RES_UPDATE_STATUS");
    public final static int UPDATE_PROGRESS = IdRegistry.register("RES_UPDATE_PROGRESS");
    public final static int UPDATE_FINISHED = IdRegistry.register("RES_UPDATE_FINISHED");
}
