/*
 * Sends share content to QQ through the Tencent SDK, or through an explicit intent to the QQ app
 * for video. share routes text and web pages to one bundle path and images to a local-file bundle.
 * Both call shareToQQ with the shared listener. Video goes out as the intent. Availability is
 * whether QQ is installed. Fields and the three builders are protected, so a subclass can replace
 * the builders while keeping this dispatch, listener and install check.
 */
package com.elrerix.b.c.tencent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elrerix.social.share.Platform;
import com.elrerix.social.share.ShareChannel;
import com.elrerix.social.share.ShareContext;
import com.elrerix.utils.FileUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQShareChannel extends ShareChannel {
    protected Activity activity;
    protected Tencent tencentApi;
    protected IUiListener listener;

    public QQShareChannel(Activity activity, Tencent tencentApi) {
        this.activity = activity;
        this.tencentApi = tencentApi;

        // One listener is created per channel and reused by every SDK call; it logs errors,
        // completion and cancel but reports nothing back to callers.
        this.listener = new IUiListener() {
            @Override
            public void onError(UiError e) {
                Log.e("TencentQQShare", e.toString());
            }

            @Override
            public void onComplete(Object response) {
                Log.d("TencentQQShare", "share complete");
            }

            @Override
            public void onCancel() {
                Log.d("TencentQQShare", "share cancel");
            }
        };
    }

    @Override
    public Platform getPlatform() {
        return Platform.QQ;
    }

    @Override
    public boolean isAvailable(ShareContext context) {
        return isQQInstalled();
    }

    @Override
    public void share(ShareContent content) {
        // Text takes the web-page path, so for text only the title and topic are put in the bundle
        // and the description is not.
        switch (content.type) {
            case Text:
            case WebPage:
                shareWebPage(content);
                break;

            case Image:
            case GIF:
                shareImage(content);
                break;

            case Video:
                shareVideo(content);
                break;
        }
    }

    public boolean isQQInstalled() {
        return tencentApi.isQQInstalled(activity);
    }

    protected void shareImage(ShareContent content) {
        // Only a local URI can be shared, because it is turned into a file path for the SDK; a
        // missing URI throws before any bundle is built.
        if (content.imageUri == null) {
            throw new IllegalArgumentException("online image sharing is not supported");
        }

        Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", FileUtils.getPathFromUri(activity, content.imageUri));
        params.putInt("cflag", 2);
        tencentApi.shareToQQ(activity, params, listener);
    }

    protected void shareVideo(ShareContent content) {
        if (content.videoUri == null) {
            throw new IllegalArgumentException("online video sharing is not supported");
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        // The intent names one activity inside the QQ app directly; if that activity is not
        // installed, startActivity throws ActivityNotFoundException.
        intent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
        intent.putExtra(Intent.EXTRA_STREAM, content.videoUri);
        // The read grant lets the receiving QQ activity open a content URI it could not otherwise
        // read.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    protected void shareWebPage(ShareContent content) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);

        params.putString("title", content.title);

        // Optional keys are left out of the bundle when null rather than stored as null values.
        if (content.webpageUrl != null) {
            params.putString("targetUrl", content.webpageUrl);
        }

        if (content.imageUrl != null) {
            params.putString("imageUrl", content.imageUrl);
        }
        params.putString("summary", content.topic);
        params.putInt("cflag", 2);
        tencentApi.shareToQQ(activity, params, listener);
    }
}
