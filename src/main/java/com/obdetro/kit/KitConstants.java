/*
 * Holds integer event ids, each obtained by calling IdRegistry.register with a label while the
 * class initializes. The first group labels launch-progress and React activity messages, and the
 * second labels launch-flow events with their own field names. The values come from method calls
 * at runtime, not from literals. So they are not compile-time constants: other classes read them
 * at runtime instead of inlining them, and they cannot be used as switch case labels.
 */
package com.obdetro.kit;

import com.evsafen.sdk.rxbus.IdRegistry;

public class KitConstants {
  //埋点相关

  public final static int START_LAUNCH_FLOW_MSG = IdRegistry.register("\u5f00\u59cb\u8d77\u52a8\u6d41\u7a0b");
  /**
   * Static initializers run in declaration order, so these calls reach IdRegistry top to bottom.
   * Reordering the fields changes the order of registration.
   */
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

  /**
   * The same kind of message ids, registered with labels for React activity jumps, results, scheme
   * callbacks and JS engine caching.
   */
  public final static int JUMP_TO_REACT_ACTIVITY_MSG = IdRegistry.register("\u8df3\u8f6c\u5230ReactActivity");
  public final static int START_QP_REQUEST_MSG = IdRegistry.register("\u5f00\u59cb\u8bf7\u6c42QP\u4fe1\u606f");
  public final static int SCHEME_CALLBACK_MSG = IdRegistry.register("SchemeCallback");
  public final static int REACT_ACTIVITY_ON_DESTROY_MSG = IdRegistry.register("ReactActivity onDistory");
  public final static int REACT_ACTIVITY_ON_RESULT_MSG = IdRegistry.register("ReactActivity onActivityResult");
  public final static int CACHE_JS_ENGINE_MSG = IdRegistry.register("\u7f13\u5b58JS\u5f15\u64ce");

  //启动流程事件
  public final static int ACTIVITY_CLASS_RESOLVED = IdRegistry.register("ACTIVITY_CLASS_RESOLVED");
  /**
   * From here to the end of the class, each field's label is its own name, so an id can be matched
   * back to its constant by text.
   */
  public final static int BUNDLE_DOWNLOADED = IdRegistry.register("BUNDLE_DOWNLOADED");
  public final static int BUNDLE_LOADED = IdRegistry.register("BUNDLE_LOADED");
  public final static int CONFIG_READY = IdRegistry.register("CONFIG_READY");
  public final static int EVENT_BIZ_LOADED = IdRegistry.register("EVENT_BIZ_LOADED");
  public final static int EVENT_CONTEXT_INITIALIZED = IdRegistry.register("EVENT_CONTEXT_INITIALIZED");
  public final static int EVENT_CREATE_HOST = IdRegistry.register("EVENT_CREATE_HOST");
  public final static int EVENT_CREATE_ROOT_VIEW = IdRegistry.register("EVENT_CREATE_ROOT_VIEW");
  public final static int EVENT_ENGINE_LOADED = IdRegistry.register("EVENT_ENGINE_LOADED");
  public final static int EVENT_ENGINE_LOAD_FAILED = IdRegistry.register("EVENT_ENGINE_LOAD_FAILED");
  public final static int EVENT_HOST_LOADED = IdRegistry.register("EVENT_HOST_LOADED");
  public final static int EVENT_HOST_READY = IdRegistry.register("EVENT_HOST_READY");
  public final static int EVENT_HOST_RESET = IdRegistry.register("EVENT_HOST_RESET");
  public final static int EVENT_KILL_INITER = IdRegistry.register("EVENT_KILL_INITER");
  public final static int EVENT_KILL_JS_ENGINE = IdRegistry.register("EVENT_KILL_JS_ENGINE");
  /**
   * Engine loading has both a request id and a failure id, separate from EVENT_ENGINE_LOADED
   * above.
   */
  public final static int EVENT_LOAD_ENGINE = IdRegistry.register("EVENT_LOAD_ENGINE");
  public final static int EVENT_MAIN_INITER_BUILT = IdRegistry.register("EVENT_MAIN_INITER_BUILT");
  public final static int EVENT_MAIN_PROJECT_PREPARED = IdRegistry.register("EVENT_MAIN_PROJECT_PREPARED");
  public final static int EVENT_PLATFORM_LOAD = IdRegistry.register("EVENT_PLATFORM_LOAD");
  public final static int EVENT_PRELOAD_REQUEST = IdRegistry.register("EVENT_PRELOAD_REQUEST");
  public final static int EVENT_PREPARE_MAIN_PROJECT = IdRegistry.register("EVENT_PREPARE_MAIN_PROJECT");
  public final static int EVENT_PREPARE_PROJECT = IdRegistry.register("EVENT_PREPARE_PROJECT");
  public final static int EVENT_PROJECT_PREPARED = IdRegistry.register("EVENT_PROJECT_PREPARED");
  public final static int EVENT_REACT_INIT_FINISHED = IdRegistry.register("EVENT_REACT_INIT_FINISHED");
  public final static int EVENT_RELEASE_ROOT_VIEW = IdRegistry.register("EVENT_RELEASE_ROOT_VIEW");
  public final static int EVENT_ROOT_VIEW_INITIALIZED = IdRegistry.register("EVENT_ROOT_VIEW_INITIALIZED");
  public final static int EVENT_UPDATE_PACKAGE = IdRegistry.register("EVENT_UPDATE_PACKAGE");
  public final static int EVENT_UPDATE_PACKAGE_FAIL = IdRegistry.register("EVENT_UPDATE_PACKAGE_FAIL");
  public final static int EVENT_UPDATE_PACKAGE_SUCCESS = IdRegistry.register("EVENT_UPDATE_PACKAGE_SUCCESS");
  public final static int EVENT_VIEW_LOADED = IdRegistry.register("EVENT_VIEW_LOADED");
  /**
   * Debug-config fetching has separate ids for the first attempt and for retries.
   */
  public final static int FETCH_DEBUG_CONFIG = IdRegistry.register("FETCH_DEBUG_CONFIG");
  public final static int FETCH_DEBUG_CONFIG_RETRY = IdRegistry.register("FETCH_DEBUG_CONFIG_RETRY");
  public final static int INIT_VIEW = IdRegistry.register("INIT_VIEW");
  /**
   * The launch ids cover the whole flow, from LAUNCH_REQUEST through LAUNCH_READY to LAUNCH_END or
   * LAUNCH_FAILED.
   */
  public final static int LAUNCH_END = IdRegistry.register("LAUNCH_END");
  public final static int LAUNCH_FAILED = IdRegistry.register("LAUNCH_FAILED");
  public final static int LAUNCH_READY = IdRegistry.register("LAUNCH_READY");
  public final static int LAUNCH_REQUEST = IdRegistry.register("LAUNCH_REQUEST");
  /**
   * A resource update finishes with either a done id or a skipped id.
   */
  public final static int RES_UPDATE_DONE = IdRegistry.register("RES_UPDATE_DONE");
  public final static int RES_UPDATE_SKIPPED = IdRegistry.register("RES_UPDATE_SKIPPED");
  public final static int SPLASH_FINISH_CODE = IdRegistry.register("SPLASH_FINISH_CODE");
  public final static int START_ACTIVITY = IdRegistry.register("START_ACTIVITY");
  public final static int START_FLOW = IdRegistry.register("START_FLOW");
  /**
   * The last registration in the class, so its registry call happens after all the others.
   */
  public final static int EVENT_CONSOLE_LOG = IdRegistry.register("EVENT_CONSOLE_LOG");
}
