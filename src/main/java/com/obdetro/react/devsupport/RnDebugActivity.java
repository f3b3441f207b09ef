/*
 * Screen for entering a hybrid id, a module name and a view name. Saved values, or DebugDefaults
 * when nothing is saved, are loaded into the inputs, and the start button writes them back to the
 * default SharedPreferences. Two other buttons open the bundle load-way screen and the dev log
 * screen.
 */
package com.obdetro.react.devsupport;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.facebook.react.R;
import com.obdetro.react.devsupport.log.DevLogActivity;

public class RnDebugActivity extends Activity {
  private static final String KEY_HYBRID_ID = "hybridid";
  private static final String KEY_MODULE_NAME = "modulename";
  private static final String KEY_VIEW_NAME = "viewname";
  private EditText hybridIdEdit;
  private EditText moduleNameEdit;
  private EditText viewNameEdit;
  private String hybridId;
  private String moduleName;
  private String viewName;

  private SharedPreferences prefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before any content is set, so this comes before
    // setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pub_react_debug_rn_main);
    hybridIdEdit = (EditText) findViewById(R.id.pub_react_main_ed_hybridid);
    moduleNameEdit = (EditText) findViewById(R.id.pub_react_main_ed_modulename);
    viewNameEdit = (EditText) findViewById(R.id.pub_react_main_ed_viewname);

    prefs = PrefsHelper.getPrefs();
    hybridId = prefs.getString(KEY_HYBRID_ID, DebugDefaults.DEFAULT_HYBRID_ID);
    // The module name falls back to DEFAULT_PROFILER_NAME, not to DEFAULT_MODULE_NAME.
    moduleName = prefs.getString(KEY_MODULE_NAME, DebugDefaults.DEFAULT_PROFILER_NAME);
    viewName = prefs.getString(KEY_VIEW_NAME, DebugDefaults.DEFAULT_MODULE_NAME);

    hybridIdEdit.setText(hybridId);
    moduleNameEdit.setText(moduleName);
    viewNameEdit.setText(viewName);

    findViewById(R.id.pub_react_main_bt_react_start).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Inputs are read first so that saveSettings stores what is currently typed.
        readInputs();

        Bundle b = new Bundle();
        if (!TextUtils.isEmpty(viewName)) {
          b.putString("view", viewName);
        }
        saveSettings();
      }
    });

    findViewById(R.id.pub_react_main_bt_hybridid_debug).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(RnDebugActivity.this, DevJsBundleLoadWayActivity.class));
      }
    });

    findViewById(R.id.pub_react_main_bt_log).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(RnDebugActivity.this, DevLogActivity.class));
      }
    });
  }

  /**
   * A blank box keeps the previous value, so clearing the hybrid id field leaves "rnxDemo", or the
   * last saved id, in place.
   */
  private void readInputs() {
    String hbid = hybridIdEdit.getText().toString();
    String mdn = moduleNameEdit.getText().toString();
    String viewname = viewNameEdit.getText().toString();

    if (!TextUtils.isEmpty(hbid)) {
      hybridId = hbid;
    }

    if (!TextUtils.isEmpty(mdn)) {
      moduleName = mdn;
    }

    if (!TextUtils.isEmpty(viewname)) {
      viewName = viewname;
    }
  }

  /**
   * All three keys are written in one editor and applied asynchronously.
   */
  private void saveSettings() {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(KEY_HYBRID_ID, hybridId);
    editor.putString(KEY_MODULE_NAME, moduleName);
    editor.putString(KEY_VIEW_NAME, viewName);
    editor.apply();
  }
}
