// Stand-in for the Umeng share SDK's web page to share. The setters carry the shrunk names the
// callers use: a(UMImage) thumb, b(String) title, a(String) description.
package com.umeng.socialize.media;

public class UMWeb {
    private final String mUrl;
    private UMImage mThumb;
    private String mTitle;
    private String mDescription;

    public UMWeb(String url) {
        mUrl = url;
    }

    public void a(UMImage thumb) {
        mThumb = thumb;
    }

    public void b(String title) {
        mTitle = title;
    }

    public void a(String description) {
        mDescription = description;
    }
}
