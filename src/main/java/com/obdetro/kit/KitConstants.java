package com.obdetro.kit;

import com.evsafen.sdk.rxbus.IdRegistry;

/**
 * Message ids for tracking events.
 */
public class KitConstants {
  //埋点相关

  public final static int START_LAUNCH_FLOW_MSG = IdRegistry.register("\u5f00\u59cb\u8d77\u52a8\u6d41\u7a0b");
  public final static int CRASH_LOG_DONE_MSG = IdRegistry.register("\u5d29\u6e83\u65e5\u5fd7\u5904\u7406\u5b8c\u6bd5");
  public final static int APP_INIT_TIMING_MSG = IdRegistry.register("\u5f00\u59cb\u521d\u59cb\u5316Application\u4e2d\u8017\u65f6\u7684\u5185\u5bb9");
  public final static int APP_INIT_DONE_MSG = IdRegistry.register("\u5b8c\u6210Application\u4e2d\u7684\u521d\u59cb\u5316");
  public final static int APP_INIT_TIME_INNER_MSG = IdRegistry.register("Application\u4e2d\u7684\u8017\u65f6\u5185\u5bb9\u5df2\u7ecf\u521d\u59cb\u5316\u8fc7\u4e86");
  public final static int RNX_INIT_MSG = IdRegistry.register("\u521d\u59cb\u5316RNX");
  public final static int RNX_INIT_OK_MSG = IdRegistry.register("\u521d\u59cb\u5316RNX\u6210\u529f");
  public final static int RNX_NATIVE_LOADED_MSG = IdRegistry.register("RNX Native\u52a0\u8f7d\u5b8c\u6bd5");
  public final static int BUSINESS_PACKAGE_LOADED_MSG = IdRegistry.register("\u4e1a\u52a1\u5305\u52a0\u8f7d\u5b8c\u6bd5");
  public final static int PLATFORM_PACKAGE_LOADED_MSG = IdRegistry.register("\u5e73\u53f0\u5305\u52a0\u8f7d\u5b8c\u6bd5");
  public final static int RNX_LOAD_FAILED_MSG = IdRegistry.register("RNX\u52a0\u8f7d\u5931\u8d25");
  public final static int LOAD_DEBUG_BUTTON_MSG = IdRegistry.register("\u52a0\u8f7dDebugButton");
  public final static int LOAD_DEBUG_BUTTON_OK_MSG = IdRegistry.register("\u52a0\u8f7dDebugButton\u6210\u529f");
  public final static int LOAD_DEBUG_BUTTON_FAILED_MSG = IdRegistry.register("\u52a0\u8f7dDebugButton\u5931\u8d25");
  public final static int CREATE_ROOT_VIEW_MSG = IdRegistry.register("\u521b\u5efaRootView");
  public final static int ROOT_VIEW_INIT_OK_MSG = IdRegistry.register("RootView\u521d\u59cb\u5316\u6210\u529f");
  public final static int FLOW_END_CLEANUP_MSG = IdRegistry.register("\u6d41\u7a0b\u7ed3\u675f\u6e05\u7406\u8d44\u6e90");

  public final static int JUMP_TO_REACT_ACTIVITY_MSG = IdRegistry.register("\u8df3\u8f6c\u5230ReactActivity");
  public final static int START_QP_REQUEST_MSG = IdRegistry.register("\u5f00\u59cb\u8bf7\u6c42QP\u4fe1\u606f");
  public final static int SCHEME_CALLBACK_MSG = IdRegistry.register("SchemeCallback");
  public final static int REACT_ACTIVITY_ON_DESTROY_MSG = IdRegistry.register("ReactActivity onDistory");
  public final static int REACT_ACTIVITY_ON_RESULT_MSG = IdRegistry.register("ReactActivity onActivityResult");
  public final static int CACHE_JS_ENGINE_MSG = IdRegistry.register("\u7f13\u5b58JS\u5f15\u64ce");
}
