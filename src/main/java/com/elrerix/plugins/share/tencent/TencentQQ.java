/*
 * Shares content to QQ through the Tencent SDK object passed in. share sends text and web pages to
 * shareText, images and GIFs to shareImage, and videos to shareVideo. The first two fill a Bundle
 * and call tencent.shareToQQ with the shared uiListener, while video sends an ACTION_SEND intent
 * to a fixed QQ activity. TencentQzone overrides the protected builders and reuses this dispatch,
 * this listener and this install check.
 */
package com.elrerix.plugins.share.tencent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elrerix.plugins.share.Platform;
import com.elrerix.plugins.share.SharePlatform;
import com.elrerix.plugins.share.ShareType;
import com.elrerix.plugins.share.Utils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;

public class TencentQQ extends SharePlatform {
    protected Activity activity;
    protected Tencent tencent;
    /**
     * Listener given to every SDK share call; it logs errors and does nothing on completion or
     * cancel.
     */
    protected IUiListener uiListener;

    public TencentQQ(Activity activity, Tencent tencent) {
        this.activity = activity;
        this.tencent = tencent;
        uiListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {

            }

            @Override
            public void onError(UiError e) {
                Log.e("TencentQQ", e.toString());
            }

            @Override
            public void onCancel() {

            }
        };
    }

    /**
     * 获取平台
     *
     * @return platform
     */
    @Override
    public Platform getPlatform() {
        return Platform.QQ;
    }

    /**
     * 是否支持分享
     *
     * @param type 分享类型
     * @return boolean
     */
    @Override
    public boolean isSupported(ShareType type) {
        // The type is ignored, so support depends only on whether QQ is installed.
        return isClientValid();
    }

    /**
     * 客户端是否可用
     *
     * @return boolean
     */
    @Override
    public boolean isClientValid() {
        return this.tencent.isQQInstalled(activity);
    }

    /**
     * 分享
     *
     * @param params 分享参数
     */
    @Override
    public void share(ShareParams params) {
        // Text and WebPage share one branch, so a text share also sends webUrl as the target URL.
        switch (params.shareType) {
            case Text:
            case WebPage:
                shareText(params);
                break;
            case Image:
            case GIF:
                shareImage(params);
                break;
            case Video:
                shareVideo(params);
                break;
        }
    }

    protected void shareText(ShareParams params) {
        Bundle bundle = new Bundle();
        // The bundle keys are literal strings that the SDK reads; note that summary takes the
        // subject here, not the content.
        bundle.putInt("req_type", 1);
        bundle.putString("title", params.title);
        bundle.putString("targetUrl", params.webUrl);
        bundle.putString("summary", params.subject);
        bundle.putInt("cflag", 2);
        tencent.shareToQQ(activity, bundle, uiListener);
    }

    protected void shareImage(ShareParams params) {
        // Only local paths are accepted; a null path throws before any bundle is built.
        if (params.imagePath == null) {
            throw new IllegalArgumentException("online image sharing is not supported");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 5);
        bundle.putString("imageLocalUrl", params.imagePath);
        bundle.putInt("cflag", 2);
        tencent.shareToQQ(activity, bundle, uiListener);
    }

    protected void shareVideo(ShareParams params) {
        if (params.videoPath == null) {
            throw new IllegalArgumentException("online video sharing is not supported");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        // The intent names a QQ activity directly, so startActivity throws
        // ActivityNotFoundException if that component is absent.
        intent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
        intent.putExtra(Intent.EXTRA_STREAM, Utils.fileToUri(activity, new File(params.videoPath)));
        // Lets the receiving QQ activity read the stream Uri built by Utils.fileToUri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
