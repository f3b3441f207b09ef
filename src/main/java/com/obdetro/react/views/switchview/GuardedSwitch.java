package com.obdetro.react.views.switchview;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;

/**
 * Switch that lets only one setChecked call through until setCheckedSilently re-arms it.
 */
class GuardedSwitch extends SwitchCompat {

  private boolean notifyEnabled = true;

  public GuardedSwitch(Context context) {
    super(context);
  }

  @Override
  public void setChecked(boolean checked) {
    // Only one change gets through until setCheckedSilently re-enables it.
    if (notifyEnabled) {
      // Disable before calling super so any re-entrant setChecked from listeners is dropped.
      notifyEnabled = false;
      super.setChecked(checked);
    }
  }

  void setCheckedSilently(boolean value) {
    // Ensure state is consistent
    if (isChecked() != value) {
      // Only calls super when the state differs, which avoids a redundant toggle.
      super.setChecked(value);
    }
    // Let the next setChecked call through again.
    notifyEnabled = true;
  }
}
