/*
 * Immutable description of a resource stored as a byte range inside a file, together with its URL,
 * checksum and project ID. createInputStream opens a stream over that range, and fingerPrint
 * summarizes the fields as text.
 */
package com.obdetro.reswizard.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.obdetro.reswizard.core.QpLogger;
import com.obdetro.reswizard.core.ResourceInputStream;

import java.io.IOException;
import java.io.InputStream;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Resource {
    public static final String TAG = "Resource";

    public final String url;
    public final String md5;
    public final int start;
    public final int length;
    public final String filePath;
    public final String hybridID;

    public Resource(String url, String md5, int start, int length, String filePath, String hybridID) {
        this.url = url;
        this.md5 = md5;
        this.start = start;
        this.length = length;
        this.filePath = filePath;
        this.hybridID = hybridID;
    }

    /**
     * Returns null instead of throwing when ResourceInputStream construction fails with
     * IOException, so callers must check for null. The error message is logged.
     */
    public InputStream createInputStream() {
        ResourceInputStream is = null;
        try {
            is = new ResourceInputStream(filePath, start, length);
        } catch (IOException e) {
            QpLogger.logError(TAG, e.getMessage());
        }
        return is;
    }

    /**
     * Only hybridID gets an explicit null substitute, and it is labelled "projectID" in the
     * output.
     */
    public String fingerPrint() {
        StringBuilder sb = new StringBuilder();
        String s = hybridID == null ? "null" : hybridID;
        sb.append("projectID: ").append(s);
        sb.append(", url: ").append(url);
        sb.append("");
        sb.append(md5);
        sb.append(", filePath: ").append(filePath);
        sb.append(", start: ").append(start);
        sb.append(", length: ").append(length);
        return sb.toString();
    }
}
