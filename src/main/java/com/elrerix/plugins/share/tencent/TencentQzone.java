/*
 * Shares to Qzone by reusing the QQ dispatch, listener and install check while replacing all three
 * builders. Text and web pages go through tencent.shareToQzone, and images and videos go through
 * tencent.publishToQzone, each with the inherited uiListener.
 */
package com.elrerix.plugins.share.tencent;

import android.app.Activity;
import android.os.Bundle;

import com.elrerix.plugins.share.Platform;
import com.elrerix.plugins.share.SharePlatform;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class TencentQzone extends TencentQQ {
    public TencentQzone(Activity activity, Tencent tencent) {
        super(activity, tencent);
    }

    /**
     * 获取平台
     *
     * @return platform
     */
    @Override
    public Platform getPlatform() {
        return Platform.Qzone;
    }

    @Override
    protected void shareText(ShareParams params) {
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", params.title);
        // Unlike the QQ text share, summary here takes the content instead of the subject.
        bundle.putString("summary", params.content);
        bundle.putString("targetUrl", params.webUrl);
        tencent.shareToQzone(activity, bundle, uiListener);
    }

    @Override
    protected void shareImage(ShareParams params) {
        if (params.imagePath == null) {
            throw new IllegalArgumentException("support for local image sharing only");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 3);
        bundle.putString("summary", params.subject);
        bundle.putString("title", params.title);
        bundle.putString("share_qq_ext_str", params.content);
        // The single local path is wrapped in a list because the imageUrl key takes a string list.
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(params.imagePath);
        bundle.putStringArrayList("imageUrl", imageUrls);
        tencent.publishToQzone(activity, bundle, uiListener);
    }

    @Override
    protected void shareVideo(ShareParams params) {
        if (params.videoPath == null) {
            throw new IllegalArgumentException("support for local video sharing only");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 4);
        // Only the video path is sent; the title, subject and content are left out.
        bundle.putString("videoPath", params.videoPath);
        tencent.publishToQzone(activity, bundle, uiListener);
    }
}
