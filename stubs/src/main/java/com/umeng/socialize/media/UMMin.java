// Stand-in for the Umeng share SDK's mini program to share. The setters carry the shrunk names the
// callers use: a(UMImage) thumb, b(String) title, a(String) description, c(String) user name,
// d(String) path.
package com.umeng.socialize.media;

public class UMMin {
    private final String mWebpageUrl;
    private UMImage mThumb;
    private String mTitle;
    private String mDescription;
    private String mUserName;
    private String mPath;

    public UMMin(String webpageUrl) {
        mWebpageUrl = webpageUrl;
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

    public void c(String userName) {
        mUserName = userName;
    }

    public void d(String path) {
        mPath = path;
    }
}
