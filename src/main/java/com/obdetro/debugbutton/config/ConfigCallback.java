/*
 * Reports whether a config load succeeded, or why it failed.
 */
package com.obdetro.debugbutton.config;

public interface ConfigCallback {

    void onSuccess();

    void onFailure(String description);
}
