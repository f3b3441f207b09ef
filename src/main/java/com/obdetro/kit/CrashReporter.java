/*
 * An eagerly created singleton whose constructor registers a listener with
 * UncaughtExceptionManager. On each crash report, that listener fills the supplied jjj record. It
 * sets crashType to "2" for a JavascriptException, "1" for any other case with a thread or
 * throwable, and "3" when both are null. It attaches the JS project id and its version, then the
 * PageRecorder2 history and the ReactPageStack pages as bracketed text, each built while holding
 * the monitor of that singleton. getProjectVersion maps a project id to the version of the
 * ResWizard package "<id>_android".
 */
package com.obdetro.kit;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.JavascriptException;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactPageStack;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.errors.UncaughtExceptionManager;
import com.evsafen.sdk.tool.PageRecorder2;

import java.util.Map;

import org.json.JSONObject;

public class CrashReporter {

  /**
   * Created during class initialization, so the listener is registered as soon as the class is
   * first used, for example by getInstance().
   */
  static CrashReporter INSTANCE = new CrashReporter();

  public static CrashReporter getInstance() {
    return INSTANCE;
  }

  private CrashReporter() {

    UncaughtExceptionManager.addExceptionListener(createCrashInfoListener());
  }

  private UncaughtExceptionManager.CrashInfoListener createCrashInfoListener() {
    return (UncaughtExceptionManager.CrashInfoListener)
        (thread, ex, jjj) -> {
          // A null ex with a non-null thread still lands here and is reported as crashType "1".
          if (thread != null || ex != null) {
            jjj.put("crashType", ex instanceof JavascriptException ? "2" : "1");
            if (ex instanceof JavascriptException) {
              JavascriptException jex = (JavascriptException) ex;
              // String concatenation turns a null message or stack into the text "null".
              jjj.put("crashMsg", "" + jex.mMessage);
              jjj.put("crashStack", "" + jex.mStackTrace);
              jjj.put("jsProjectId", jex.mProjectID);
              // An empty or null project id yields an empty version.
              jjj.put("jsVid", getProjectVersion(jex.mProjectID));
            } else {
              // For other throwables, the project id comes from the resumed React manager. It is
              // used only when that manager has a current context and a non-empty id.
              ReactInstanceManager rem =
                  ReactHostManager.getInstance().getResumedManager();
              if (rem != null) {
                ReactContext rc = rem.getCurrentReactContext();
                if (rc != null) {
                  String id = ReactHostManager.getInstance().getProjectId(rem);
                  if (!TextUtils.isEmpty(id)) {
                    jjj.put("jsProjectId", id);
                    jjj.put("jsVid", getProjectVersion(id));
                  }
                }
              }
            }

            // A failure here, such as getString throwing JSONException when "state" is missing, is
            // only logged. In that case _pageHistory and currentView may be absent, but the page
            // stack is still recorded.
            try {
              JSONObject current = null;
              StringBuilder sb = new StringBuilder();
              synchronized (PageRecorder2.getInstance()) {
                for (JSONObject j2 : PageRecorder2.getInstance().getHistory()) {
                  // If several entries are "actived", the last one wins.
                  if ("actived".equals(j2.getString("state"))) {
                    current = j2;
                  }
                  // Two entries produce "[\n  {..},\n  {..}\n]"; an empty history yields "", not
                  // "[]".
                  if (sb.length() > 0) {
                    sb.append(",\n");
                  } else {
                    sb.append("[\n");
                  }
                  sb.append("  ").append(j2.toString());
                }
                if (sb.length() > 0) {
                  sb.append("\n]");
                }
              }
              jjj.put("_pageHistory", sb.toString());
              jjj.put("currentView", null != current ? current.toString() : "");
            } catch (Exception e) {
              Log.e(
                  "RNXCrashInfo", ThrowableStringifier.stringify(e));
            }

            StringBuilder sb = new StringBuilder();
            synchronized (ReactPageStack.getInstance()) {
              for (ReactPageStack.PageInfo j2 :
                  ReactPageStack.getInstance().getPages()) {
                if (sb.length() > 0) {
                  sb.append(",\n");
                } else {
                  sb.append("[\n");
                }
                // Each page becomes ["viewName","projectId","moduleName"], and a null field
                // appears as null text.
                sb.append("  ")
                    .append(
                        "[\"" +
                            j2.viewName +
                            "\",\"" +
                            j2.projectId +
                            "\",\"" +
                            j2.moduleName +
                            "\"]");
              }
              if (sb.length() > 0) {
                sb.append("\n]");
              }
            }
            jjj.put("pageStack", sb.toString());
          } else {
            jjj.put("crashType", "3");
          }
        };
  }

  private String getProjectVersion(String projectId) {
    if (TextUtils.isEmpty(projectId)) {
      return "";
    }

    // For example, project "abc" is looked up as package "abc_android"; a missing package yields
    // "".
    Package app = ResWizard.getInstance().getPackage(projectId + "_android");
    return app == null ? "" : app.version + "";
  }
}
