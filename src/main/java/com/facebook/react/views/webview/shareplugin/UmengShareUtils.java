/*
 * Shares a ShareEntity to one platform chosen by an int code. Code SHARE_TO_SMS opens a messaging
 * app through an Intent. Every other code is mapped to a SHARE_MEDIA value and sent through the
 * Umeng ShareAction with the entity's text, image, link and title, and the outcome is reported to
 * the given listener.
 */
package com.facebook.react.views.webview.shareplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * 友盟分享工具类
 */
public class UmengShareUtils {
    /**
     * 分享到微信
     */
    public static final int SHARE_TO_WEIXIN = 0;

    /**
     * 分享到微信朋友圈
     */
    public static final int SHARE_TO_WEIXIN_CIRCLE = 1;

    /**
     * 分享到QQ
     */
    public static final int SHARE_TO_QQ = 2;

    /**
     * 分享到手机短信
     */
    public static final int SHARE_TO_SMS = 3;

    /**
     * 分享到QQ空间
     */
    public static final int SHARE_TO_QZONE = 4;

    /**
     * 分享到新浪微博
     */
    public static final int SHARE_TO_SINA = 5;

    /**
     * 执行分享操作。
     *
     * @param activity      {@link Activity}
     * @param entity        分享数据类
     * @param umShareListener 分享状态监听对象
     */
    public static void doShare(Activity activity, ShareEntity entity, UMShareListener umShareListener) {
        // Message text is attached before the platform check, but the SMS branch never uses
        // shareAction; there the body comes from entity.toString() instead.
        ShareAction shareAction = new ShareAction(activity);

        if (!TextUtils.isEmpty(entity.getMessage())) {
            shareAction.withText(entity.getMessage());
        }

        if (entity.getPlatform() == SHARE_TO_SMS) {
            sendSMS(activity, entity);
        } else {
            shareAction.setPlatform(getPlatform(entity));

            UMImage umImage = getImage(activity.getApplicationContext(), entity);
            if (umImage != null) {
                shareAction.withMedia(umImage);
            }

            if (!TextUtils.isEmpty(entity.getUrl())) {
                shareAction.withTargetUrl(entity.getUrl());
            }

            if (!TextUtils.isEmpty(entity.getTitle())) {
                shareAction.withTitle(entity.getTitle());
            }

            // The listener is attached only on this branch, so SMS sharing reports nothing to it.
            shareAction.setCallback(umShareListener).share();
        }
    }

    /**
     * Codes outside 0 to 5 fall back to SHARE_MEDIA.WEIXIN; for example, a platform of 9 returns
     * WEIXIN.
     */
    static SHARE_MEDIA getPlatform(ShareEntity entity) {
        SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
        switch (entity.getPlatform()) {
            case SHARE_TO_WEIXIN:
                platform = SHARE_MEDIA.WEIXIN;
                break;
            case SHARE_TO_WEIXIN_CIRCLE:
                platform = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case SHARE_TO_QQ:
                platform = SHARE_MEDIA.QQ;
                break;
            case SHARE_TO_SMS:
                platform = SHARE_MEDIA.SMS;
                break;
            case SHARE_TO_QZONE:
                platform = SHARE_MEDIA.QZONE;
                break;
            case SHARE_TO_SINA:
                platform = SHARE_MEDIA.SINA;
                break;
        }
        return platform;
    }

    /**
     * The icon string is passed to UMImage as is; an empty or null icon yields null, so doShare
     * attaches no media.
     */
    static UMImage getImage(Context context, ShareEntity entity) {
        if (!TextUtils.isEmpty(entity.getIcon())) {
            return new UMImage(context, entity.getIcon());
        } else {
            return null;
        }
    }

    static void sendSMS(Activity activity, ShareEntity entity) {
        // The smsto: URI carries no number, only the sms_body extra. startActivity throws
        // ActivityNotFoundException when no app handles ACTION_SENDTO.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        String result = entity.toString();
        intent.putExtra("sms_body", result);
        activity.startActivity(intent);
    }
}
