/*
 * Mutable pair of a download URL and the file name to save it under; DownloadManager builds one
 * for each download and passes it to the task.
 */
package com.evsafen.sdk.update;

/**
 * Download info
 */
public class DownloadInfo {

    private String fileName;
    private String url;

    public DownloadInfo(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
