/*
 * Jackson-mapped update-check response: a status, a message, and a Data object holding the package
 * update list and the app update info. Unknown properties are ignored.
 */
package com.obdetro.reswizard.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.sdk.update.NewAppInfo;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateInfo {
    public int status;
    public String msg;
    public Data data;

    public static class Data {
        public List<Package> packageUpdateInfo;
        public NewAppInfo appUpdateInfo;
    }
}
