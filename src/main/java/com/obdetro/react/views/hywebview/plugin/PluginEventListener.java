/*
 * Listener that receives JSON data through onData and a completion signal through onDone.
 */
package com.obdetro.react.views.hywebview.plugin;

import com.fasterxml.jackson.databind.JsonNode;

public interface PluginEventListener {
    void onData(JsonNode data);

    void onDone();
}
