/*
 * Handler contract: init once after creation, execute for each request, release at teardown.
 */
package com.obdetro.react.views.hywebview.plugin;

public interface Plugin {
    void init();

    void execute(PluginResponder responder, String jsonAction);

    void release();
}
