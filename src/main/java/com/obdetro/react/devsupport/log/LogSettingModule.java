/*
 * Mutable settings bean holding the upload address, the server-send and Android Studio print
 * switches, and the per-tag filter map. It is serialized to JSON and stored in preferences.
 */
package com.obdetro.react.devsupport.log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.evsafen.sdk.annotation.Keep;

@Keep
public class LogSettingModule implements Serializable {

    private String url;
    private boolean canSendLogForServer;
    private boolean canPrintLogForAS;
    private Map<String, Boolean> filterMap;

    /**
     * Defaults leave both switches off and the filter map empty. ReactLogHelper fills the map with
     * every filter tag set to false when it creates first-run settings.
     */
    public LogSettingModule() {
        url = "192.168.31.145:3000/log";
        canSendLogForServer = false;
        canPrintLogForAS = false;
        filterMap = new HashMap<>();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isCanSendLogForServer() {
        return canSendLogForServer;
    }

    public void setCanSendLogForServer(boolean canSendLogForServer) {
        this.canSendLogForServer = canSendLogForServer;
    }

    public boolean isCanPrintLogForAS() {
        return canPrintLogForAS;
    }

    public void setCanPrintLogForAS(boolean canPrintLogForAS) {
        this.canPrintLogForAS = canPrintLogForAS;
    }

    /**
     * Returns the live map, which DevLogActivity edits in place.
     */
    public Map<String, Boolean> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(Map<String, Boolean> filterMap) {
        this.filterMap = filterMap;
    }
}
