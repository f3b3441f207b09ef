// Stand-in for the Umeng share SDK's ShareAction: collects the text, media and platform of one
// share. As on a phone without the target app, share() starts the share and then reports to the
// listener onError with a throwable saying the app is not installed; nothing is sent.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity mActivity;
    private SHARE_MEDIA mPlatform;
    private String mText;
    private String mTitle;
    private String mTargetUrl;
    private Object mMedia;
    private UMShareListener mListener;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        mText = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        mTitle = title;
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        mTargetUrl = url;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        mMedia = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        mMedia = web;
        return this;
    }

    public ShareAction withMedia(UMMin min) {
        mMedia = min;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * The activity, text, title, target URL and media are kept but never read in this stub, unlike
     * the Umeng SDK, which opens the platform's share screen with them; without a listener, this
     * stub does nothing at all.
     */
    public void share() {
        if (mListener == null) {
            return;
        }
        mListener.onStart(mPlatform);
        mListener.onError(mPlatform, new IllegalStateException(
                "The app for " + mPlatform + " is not installed"));
    }
}
