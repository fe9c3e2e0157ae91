/*
 * Shares content to Weibo. The constructor registers an IWBAPI instance with an AuthInfo built
 * from an app key and a redirect URL, so registration is done before any share call. share builds
 * a WeiboMultiMessage for text, image, video and web page and hands it to mWBAPI.shareMessage. GIF
 * skips the SDK and sends an ACTION_SEND intent straight to a fixed Weibo composer activity. Both
 * the support check and the client check depend only on whether the Weibo app is installed.
 */
package com.elrerix.plugins.share.sina;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.elrerix.R;
import com.elrerix.plugins.share.Platform;
import com.elrerix.plugins.share.SharePlatform;
import com.elrerix.plugins.share.ShareType;
import com.elrerix.plugins.share.Utils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

import java.io.File;
import java.util.UUID;

public class SinaWeiBo extends SharePlatform {
    private Activity context;
    /**
     * Redirect URL passed to AuthInfo together with the app key when the app is registered.
     */
    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private IWBAPI mWBAPI;

    public SinaWeiBo(Activity context) {
        this.context = context;
        AuthInfo mAuthInfo = new AuthInfo(context, "YOUR_WEIBO_APP_KEY", REDIRECT_URL, null);
        mWBAPI = WBAPIFactory.createWBAPI(this.context);
        mWBAPI.registerApp(this.context, mAuthInfo);
        // SDK logging is switched on for every instance.
        mWBAPI.setLoggerEnable(true);
    }

    /**
     * 获取平台
     *
     * @return platform
     */
    @Override
    public Platform getPlatform() {
        return Platform.SinaWeibo;
    }

    /**
     * 是否支持分享
     *
     * @param type 分享类型
     * @return boolean
     */
    @Override
    public boolean isSupported(ShareType type) {
        // The type is ignored, so a type counts as supported exactly when the client app is
        // installed.
        return isClientValid();
    }

    /**
     * 客户端是否可用
     *
     * @return boolean
     */
    @Override
    public boolean isClientValid() {
        return mWBAPI.isWBAppInstalled();
    }

    /**
     * 分享
     *
     * @param params 分享参数
     */
    @Override
    public void share(ShareParams params) {
        // Stays null on the GIF path, which makes the shareMessage call below get skipped.
        WeiboMultiMessage message = null;
        switch (params.shareType) {
            case Text:
                message = createTextMessage(params);
                break;
            case Image:
                message = createImageMessage(params);
                break;
            case GIF:
                shareGifMessage(params);
                break;
            case Video:
                message = createVideoMessage(params);
                break;
            case WebPage:
                message = createWebMessage(params);
                break;
            default:
                // Thrown for any share type that the cases above do not handle.
                throw new IllegalStateException("Unexpected value: " + params.shareType);
        }
        if (message != null)
            mWBAPI.shareMessage(message, true);
    }

    private WeiboMultiMessage createTextMessage(ShareParams params) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = params.title + " " + params.content + "#" + params.subject + "#";
        weiboMessage.textObject = textObject;
        return weiboMessage;
    }

    private WeiboMultiMessage createImageMessage(ShareParams params) {
        // Only local image files are accepted; a null path throws before any message is built.
        if (params.imagePath == null) {
            throw new IllegalArgumentException("online image sharing is not supported");
        }
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        ImageObject imageObject = new ImageObject();
        imageObject.imagePath = params.imagePath;
        weiboMessage.imageObject = imageObject;
        // Title, subject and content are joined with no separator, and null fields are skipped;
        // title "A" and content "B" with no subject give "AB". The text object is attached only
        // when the result is not empty.
        StringBuilder content = new StringBuilder();
        if (params.title != null) {
            content.append(params.title);
        }
        if (params.subject != null) {
            content.append(params.subject);
        }
        if (params.content != null) {
            content.append(params.content);
        }
        if (content.length() > 0) {
            TextObject textObject = new TextObject();
            textObject.text = content.toString();
            weiboMessage.textObject = textObject;
        }
        return weiboMessage;
    }

    private void shareGifMessage(ShareParams params) {
        if (params.imagePath == null) {
            throw new IllegalArgumentException("online image sharing is not supported");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // The intent names one activity of the Weibo package directly, so startActivity throws
        // ActivityNotFoundException if that component is absent.
        intent.setComponent(new ComponentName("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity"));
        intent.putExtra(Intent.EXTRA_STREAM, Utils.fileToUri(context, new File(params.imagePath)));
        // setFlags replaces all existing flags on the intent instead of adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private WeiboMultiMessage createVideoMessage(ShareParams params) {
        if (params.videoPath == null) {
            throw new IllegalArgumentException("online video sharing is not supported");
        }
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        VideoSourceObject object = new VideoSourceObject();
        // Unlike the GIF path, the video path becomes a file-scheme Uri from Uri.fromFile, not a
        // Uri from Utils.fileToUri.
        object.videoPath = Uri.fromFile(new File(params.videoPath));
        StringBuilder content = new StringBuilder();
        if (params.title != null) {
            content.append(params.title);
        }
        if (params.subject != null) {
            content.append(params.subject);
        }
        if (params.content != null) {
            content.append(params.content);
        }
        // Unlike the image message, the text object is attached here even when the joined text is
        // empty.
        TextObject textObject = new TextObject();
        textObject.text = content.toString();
        weiboMessage.textObject = textObject;
        weiboMessage.videoSourceObject = object;
        return weiboMessage;
    }

    private WeiboMultiMessage createWebMessage(ShareParams params) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        WebpageObject mediaObject = new WebpageObject();
        // A random UUID gives the web page object a new identifier on every share.
        mediaObject.identify = UUID.randomUUID().toString();
        mediaObject.title = params.title;
        mediaObject.description = params.subject;
        mediaObject.actionUrl = params.webUrl;
        // Thumbnail bytes come from the given thumbnail file when one is set; otherwise the
        // launcher icon is decoded and turned into bytes with Utils.bmpToByteArray.
        if (params.thumbnail != null) {
            mediaObject.thumbData = Utils.File2byte(params.thumbnail);
        } else {
            Bitmap cover = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            mediaObject.thumbData = Utils.bmpToByteArray(cover, true);
        }
        weiboMessage.mediaObject = mediaObject;

        TextObject textObject = new TextObject();
        // Builds the title followed by a space, then the content, then the subject in hash marks,
        // skipping each null part; title "A", content "B" and subject "t" give "A B#t#".
        StringBuilder builder = new StringBuilder();
        if (params.title != null) {
            builder.append(params.title).append(" ");
        }
        if (params.content != null) {
            builder.append(params.content);
        }
        if (params.subject != null) {
            builder.append("#").append(params.subject).append("#");
        }
        textObject.text = builder.toString();
        weiboMessage.textObject = textObject;
        return weiboMessage;
    }
}
