/*
 * JS module interface: calling ping on its proxy sends the id over to the JS side.
 */
package com.obdetro.react.modules.ping;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * The JS side of PingModule: it answers each ping by calling the module's reply with the same id.
 */
public interface PingReceiver extends JavaScriptModule {
    void ping(int id);
}
