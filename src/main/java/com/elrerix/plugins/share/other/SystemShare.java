/*
 * Shares content through the Android system chooser instead of a vendor SDK. share picks one of
 * four private builders based on the share type. Each builder makes an ACTION_SEND intent, wraps
 * it in a chooser titled with the share_to string, adds FLAG_ACTIVITY_NEW_TASK and starts it from
 * the stored activity. Text and web pages travel as plain-text extras, while images, GIFs and
 * videos travel as a stream Uri that Utils.fileToUri builds from the local path.
 */
package com.elrerix.plugins.share.other;

import android.app.Activity;
import android.content.Intent;

import com.elrerix.R;
import com.elrerix.plugins.share.Platform;
import com.elrerix.plugins.share.SharePlatform;
import com.elrerix.plugins.share.ShareType;
import com.elrerix.plugins.share.Utils;

import java.io.File;

public class SystemShare extends SharePlatform {
    /**
     * Every share uses this activity for the chooser title string, as the context for the Uri
     * conversion, and to call startActivity.
     */
    private Activity activity;

    public SystemShare(Activity activity) {
        this.activity = activity;
    }

    /**
     * 获取平台
     *
     * @return platform
     */
    @Override
    public Platform getPlatform() {
        return Platform.System;
    }

    /**
     * 分享
     *
     * @param params 分享参数
     */
    @Override
    public void share(ShareParams params) {
        switch (params.shareType) {
            case Text:
                shareText(params);
                break;
            case Image:
            case GIF:
                shareImage(params);
                break;
            case Video:
                shareVideo(params);
                break;
            case WebPage:
                shareWeb(params);
                break;
        }
    }

    private void shareText(ShareParams params) {
        Intent mIntent = new Intent();
        mIntent.setAction(Intent.ACTION_SEND);
        mIntent.setType("text/plain");
        // The text is the title, a space, the content, then the subject wrapped in hash marks;
        // title "Hi", content "news" and subject "tag" give "Hi news#tag#".
        mIntent.putExtra(Intent.EXTRA_TEXT, params.title + " " + params.content + "#" + params.subject + "#");
        // Wrapping the intent in a chooser makes the system show the app picker each time instead
        // of using a default handler.
        Intent shareIntent = Intent.createChooser(mIntent, activity.getString(R.string.share_to));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(shareIntent);
    }

    private void shareImage(ShareParams params) {
        Intent mIntent = new Intent();
        // Only a local file path is handled here; imagePath becomes a File and then a Uri that the
        // receiving app reads as the stream.
        mIntent.putExtra(Intent.EXTRA_STREAM, Utils.fileToUri(activity, new File(params.imagePath)));
        mIntent.setAction(Intent.ACTION_SEND);
        mIntent.setType("image/*");
        Intent shareIntent = Intent.createChooser(mIntent, activity.getString(R.string.share_to));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(shareIntent);
    }

    private void shareWeb(ShareParams params) {
        // Same layout as the text share, with a space and the web URL added after the closing hash
        // mark.
        String content = params.title + " " + params.content + "#" + params.subject + "# " + params.webUrl;
        Intent mIntent = new Intent();
        mIntent.setAction(Intent.ACTION_SEND);
        mIntent.setType("text/plain");
        mIntent.putExtra(Intent.EXTRA_TEXT, content);
        Intent shareIntent = Intent.createChooser(mIntent, activity.getString(R.string.share_to));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(shareIntent);
    }

    private void shareVideo(ShareParams params) {
        Intent mIntent = new Intent();
        mIntent.putExtra(Intent.EXTRA_STREAM, Utils.fileToUri(activity, new File(params.videoPath)));
        mIntent.setAction(Intent.ACTION_SEND);
        mIntent.setType("video/*");
        Intent shareIntent = Intent.createChooser(mIntent, activity.getString(R.string.share_to));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(shareIntent);
    }

    /**
     * 客户端是否可用
     *
     * @return boolean
     */
    @Override
    public boolean isClientValid() {
        // Always true, since the system chooser needs no particular client app installed.
        return true;
    }

    /**
     * 是否支持分享
     *
     * @param type 分享类型
     * @return boolean
     */
    @Override
    public boolean isSupported(ShareType type) {
        // Every share type is reported as supported.
        return true;
    }
}
