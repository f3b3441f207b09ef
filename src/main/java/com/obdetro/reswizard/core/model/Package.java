/*
 * Jackson-mapped description of a downloadable package: identity, version, full and patch URLs,
 * checksum, size, timeout, update message, flags and dependency list, with unknown JSON properties
 * ignored. The fields isSecurity, tryTimes, isLoaded and downloaded start at 0 or false and are
 * not set by either constructor. fingerPrint renders the package as one line of text.
 */
package com.obdetro.reswizard.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Package {
    /**
     * The no-argument constructor lets Jackson create an instance and then fill the public fields.
     */
    public Package() {
    }

    public Package(String packageId, int version, boolean force, String md5, int length, int type, String patchUrl, String url, int timeout, String updateMessage, boolean notify, List<DepPackage> depPackages) {
        this.packageId = packageId;
        this.version = version;
        this.force = force;
        this.md5 = md5;
        this.length = length;
        this.type = type;
        this.patchUrl = patchUrl;
        this.url = url;
        this.timeout = timeout;
        this.updateMessage = updateMessage;
        this.notify = notify;
        this.depPackages = depPackages;
    }

    public String packageId;
    public int version;
    public boolean force;
    public String md5;
    public int length;
    public int type;
    public String patchUrl;
    public String url;
    public int timeout;
    public String updateMessage;
    public boolean notify;
    public List<DepPackage> depPackages;

    /**
     * Local state flags kept as ints and default to 0; no code in this class changes them.
     */
    public int isSecurity = 0;
    public int tryTimes = 0;
    public int isLoaded = 0;

    public boolean downloaded = false;

    /**
     * A null packageId, url, patchUrl or md5 prints as the text "null". depPackages and the local
     * state fields are left out of the summary.
     */
    public String fingerPrint() {
        StringBuilder sb = new StringBuilder();
        String s = packageId == null ? "null" : packageId;
        sb.append("packageId: ").append(s);
        sb.append(", type: ").append(type);
        s = url == null ? "null" : url;
        sb.append(", url: ").append(s);
        s = patchUrl == null ? "null" : patchUrl;
        sb.append(", patchUrl: ").append(s);
        sb.append(", force: ").append(force);
        sb.append(", timeout: ").append(timeout);
        sb.append("");
        s = md5 == null ? "null" : md5;
        sb.append(s);
        sb.append(", length: ").append(length);
        sb.append(", version: ").append(version);
        sb.append(", updateMessage: ").append(updateMessage);
        sb.append(", notify: ").append(notify);
        return sb.toString();
    }

}
