/**
 * Copyright (c) 2015-present, Facebook, Inc.
 * All rights reserved.
 *
 * This source code is licensed under the BSD-style license found in the
 * LICENSE file in the root directory of this source tree. An additional grant
 * of patent rights can be found in the PATENTS file in the same directory.
 */

// React Native 0.30.0's ExceptionsManagerModule as the app's fork of it has it: the JavascriptException
// it throws carries the JS error's message and stack and the project of the instance whose
// DevSupportManager this module was given.
package com.facebook.react.modules.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.facebook.common.logging.FLog;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.devsupport.DevSupportManager;
import com.facebook.react.common.ReactConstants;
import com.obdetro.react.init.ReactHostManager;

public class ExceptionsManagerModule extends BaseJavaModule {

  /**
   * The pattern matches a file name made of digits plus ".js", either at the start or after "/" or
   * "\". For "/bundles/42.js", group 1 is "42.js".
   */
  static private final Pattern mJsModuleIdPattern = Pattern.compile("(?:^|[/\\\\])(\\d+\\.js)$");
  /**
   * This is the manager that decides between showing a redbox and logging or throwing. It is also
   * the key used to find the project ID.
   */
  private final DevSupportManager mDevSupportManager;

  public ExceptionsManagerModule(DevSupportManager devSupportManager) {
    mDevSupportManager = devSupportManager;
  }

  @Override
  public String getName() {
    // JS addresses this module by this name.
    return "RKExceptionsManager";
  }

  // If the file name of a stack frame is numeric (+ ".js"), we assume it's a lazily injected module
  // coming from a "random access bundle". We are using special source maps for these bundles, so
  // that we can symbolicate stack traces for multiple injected files with a single source map.
  // We have to include the module id in the stack for that, though. The ".js" suffix is kept to
  // avoid ambiguities between "module-id:line" and "line:column".
  static private String stackFrameToModuleId(ReadableMap frame) {
    // The file value is read only if the key exists, is not null and is a string. Any other frame
    // gets no module prefix.
    if (frame.hasKey("file") &&
        !frame.isNull("file") &&
        frame.getType("file") == ReadableType.String) {
      final Matcher matcher = mJsModuleIdPattern.matcher(frame.getString("file"));
      if (matcher.find()) {
        return matcher.group(1) + ":";
      }
    }
    return "";
  }

  private String stackTraceToString(String message, ReadableArray stack) {
    // The output has one line per frame under the title. A title "Boom" with one frame gives
    // "Boom, stack:\nfoo@10:5\n".
    StringBuilder stringBuilder = new StringBuilder(message).append(", stack:\n");
    for (int i = 0; i < stack.size(); i++) {
      ReadableMap frame = stack.getMap(i);
      stringBuilder
          .append(frame.getString("methodName"))
          .append("@")
          .append(stackFrameToModuleId(frame))
          .append(frame.getInt("lineNumber"));
      // The column is optional and is added only when it is present and numeric. Without it the
      // line ends at the line number, as in "foo@10".
      if (frame.hasKey("column") &&
          !frame.isNull("column") &&
          frame.getType("column") == ReadableType.Number) {
        stringBuilder
            .append(":")
            .append(frame.getInt("column"));
      }
      stringBuilder.append("\n");
    }
    return stringBuilder.toString();
  }

  @ReactMethod
  public void reportFatalException(String title, ReadableArray details, int exceptionId) {
    showOrThrowError(title, details, exceptionId);
  }

  @ReactMethod
  public void reportSoftException(String title, ReadableArray details, int exceptionId) {
    // A soft exception never throws. It shows a redbox when dev support is on and otherwise only
    // writes the formatted stack to the log.
    if (mDevSupportManager.getDevSupportEnabled()) {
      mDevSupportManager.showNewJSError(title, details, exceptionId);
    } else {
      FLog.e(ReactConstants.TAG, stackTraceToString(title, details));
    }
  }

  private void showOrThrowError(String title, ReadableArray details, int exceptionId) {
    if (mDevSupportManager.getDevSupportEnabled()) {
      mDevSupportManager.showNewJSError(title, details, exceptionId);
    } else {
      // Outside dev support the JS error becomes a Java exception thrown from this module call. It
      // carries the title, the formatted stack and the owning project ID.
      throw new JavascriptException(title, stackTraceToString(title, details), getProjectID());
    }
  }

  /**
   * The owning project is found by identity: the active manager whose DevSupportManager is this
   * very instance. The result is null when no active manager has it.
   */
  private String getProjectID() {
    for (ReactInstanceManager manager : ReactHostManager.getInstance().getActiveManagers()) {
      if (manager.getDevSupportManager() == mDevSupportManager) {
        return ReactHostManager.getInstance().getProjectId(manager);
      }
    }
    return null;
  }

  @ReactMethod
  public void updateExceptionMessage(String title, ReadableArray details, int exceptionId) {
    // Updates and redbox dismissal do nothing when dev support is disabled.
    if (mDevSupportManager.getDevSupportEnabled()) {
      mDevSupportManager.updateJSError(title, details, exceptionId);
    }
  }

  @ReactMethod
  public void dismissRedbox() {
    if (mDevSupportManager.getDevSupportEnabled()) {
      mDevSupportManager.hideRedboxDialog();
    }
  }
}
