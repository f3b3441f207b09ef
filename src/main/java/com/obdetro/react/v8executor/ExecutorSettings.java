/*
 * Eagerly created process-wide singleton holding one enabled flag, which starts false and changes
 * only through setEnabled.
 */
package com.obdetro.react.v8executor;

public class ExecutorSettings {

  private static final ExecutorSettings INSTANCE = new ExecutorSettings();

  private boolean enabled = false;

  private ExecutorSettings() {
  }

  public static ExecutorSettings getInstance() {
    return INSTANCE;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean getEnabled() {
    return enabled;
  }
}
