/*
 * Holds the debug-loading settings for one hybrid id: host, port, beta branch, debug flags and
 * environment, each starting from DebugDefaults. PrefsHelper stores a list of these as JSON and
 * reads it back, and toString prints every field for logging.
 */
package com.obdetro.react.devsupport;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.annotation.Keep;

import java.io.Serializable;

/**
 * ReactNative RN debug hybrid Id
 */
@Keep
public class HybridIdDetail implements Serializable {
  /**
   * A fixed value keeps Java-serialized forms readable as long as the fields stay compatible.
   */
  private static final long serialVersionUID = 3772112563190023954L;
  public String hybridId;

  /**
   * debug host
   */
  public String host = DebugDefaults.DEFAULT_HOST;

  /**
   * debug port
   */
  public String port = DebugDefaults.DEFAULT_PORT;

  /**
   * host's beta branch
   */
  public String betaBranch = DebugDefaults.DEFAULT_BETA_BRANCH;
  /**
   * 是否Chrome端调试
   */
  public boolean debugInChrome = DebugDefaults.DEFAULT_DEBUG_IN_CHROME;
  /**
   * 是否是debug模式
   */
  public boolean debugMode = DebugDefaults.DEFAULT_DEBUG_MODE;
  /**
   * 显示FPS Monitor
   */
  public boolean debugFrame = DebugDefaults.DEFAULT_DEBUG_FRAME;

  /**
   * RN环境
   */
  public InitEnvironment curModule = DebugDefaults.DEFAULT_MODULE_ENVIRONMENT;

  /**
   * The environment changes to BETA only when the default is DEV and GlobalEnv reports a beta
   * build.
   */
  public HybridIdDetail(String hybridId) {
    this.hybridId = hybridId;
    if (GlobalEnv.isBeta() &&
          curModule == InitEnvironment.DEV) {
      curModule = InitEnvironment.BETA;
    }
  }

  /**
   * Used when Jackson rebuilds saved entries: the fields keep their defaults until the JSON
   * overwrites them, and the BETA swap above is skipped.
   */
  public HybridIdDetail() {
  }

  @Override
  public String toString() {
    return "HybridIdDetail{" +
        "hybridId='" + hybridId + '\'' +
        ", host='" + host + '\'' +
        ", port='" + port + '\'' +
        ", betaBranch='" + betaBranch + '\'' +
        ", debugInChrome=" + debugInChrome +
        ", debugMode=" + debugMode +
        ", debugFrame=" + debugFrame +
        ", curModule=" + curModule +
        '}';
  }
}
