/*
 * Shares to Weibo. The constructor registers the app with the Weibo SDK, and share then builds
 * either an SDK message or an explicit intent to the Weibo composer. Text is built into a
 * WeiboMultiMessage and sent at the end of share. Web pages build and send their own message,
 * waiting for a Glide image load when a preview URL is given. Images and video hand a local URI to
 * the Weibo app by intent. Availability is whether the Weibo app is installed.
 */
package com.elrerix.b.c.weibo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elrerix.social.share.ImageUtils;
import com.elrerix.social.share.Platform;
import com.elrerix.social.share.ShareChannel;
import com.elrerix.social.share.ShareContext;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

public class WeiboShareChannel extends ShareChannel {
    private final Activity activity;
    private final IWBAPI api;

    public WeiboShareChannel(Activity activity) {
        this.activity = activity;

        AuthInfo authInfo = new AuthInfo(activity, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", null);
        this.api = WBAPIFactory.createWBAPI(activity);
        // Registration runs once, in the constructor, before any share, and the same api instance
        // serves the install check and every message send.
        this.api.registerApp(activity, authInfo);
        this.api.setLoggerEnable(true);
    }

    @Override
    public boolean isAvailable(ShareContext context) {
        return isWeiboInstalled();
    }

    @Override
    public Platform getPlatform() {
        return Platform.SinaWeibo;
    }

    @Override
    public void share(ShareContent content) {
        // Only the Text case sets message; the other cases send on their own, so the null check
        // below keeps them from being sent twice.
        WeiboMultiMessage message = null;

        switch (content.type) {
            case Text:
                message = buildTextMessage(content);
                break;

            case WebPage:
                shareWebPage(content);
                break;

            case Video:
                shareVideo(content);
                break;

            case GIF:
            case Image:
                shareImage(content);
                break;

            // Unlike the other channels, an unhandled content type throws here.
            default:
                throw new IllegalStateException("Unexpected value: " + content.type);
        }

        if (message != null) {
            api.shareMessage(message, true);
        }
    }

    private WeiboMultiMessage buildTextMessage(ShareContent content) {
        WeiboMultiMessage message = new WeiboMultiMessage();

        TextObject textObject = new TextObject();
        StringBuilder builder = new StringBuilder();

        // Each part is optional and skipped when null; the title is followed by a space, but the
        // description is not.
        if (content.title != null) {
            builder.append(content.title).append(" ");
        }

        if (content.description != null) {
            builder.append(content.description);
        }

        if (content.topic != null) {
            // A hash is added in front only when the topic does not already start with one, so
            // topics fun and #fun both give #fun# followed by a space.
            if(content.topic.indexOf("#")!=0){
                builder.append("#");
            }
            builder.append(content.topic).append("# ");
        }
        textObject.text = builder.toString();
        message.textObject = textObject;
        return message;
    }

    public boolean isWeiboInstalled() {
        return api.isWBAppInstalled();
    }


    private void shareVideo(ShareContent content) {
        if (content.videoUri == null) {
            throw new IllegalArgumentException("online video sharing is not supported");
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        // Targets one composer activity inside the Weibo app; if that activity is absent,
        // startActivity throws ActivityNotFoundException.
        intent.setComponent(new ComponentName("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity"));
        intent.putExtra(Intent.EXTRA_STREAM, content.videoUri);
        // setFlags replaces any existing flags rather than adding to them, so only NEW_TASK is set
        // here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void shareImage(ShareContent content) {
        // Remote images are refused, because only a local URI can be passed as the stream.
        if (content.imageUri == null) {
            throw new IllegalArgumentException("online image sharing is not supported");
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setComponent(new ComponentName("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity"));
        intent.putExtra(Intent.EXTRA_STREAM, content.imageUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void shareWebPage(ShareContent content) {
        WeiboMultiMessage message = new WeiboMultiMessage();

        TextObject textObject = new TextObject();
        StringBuilder builder = new StringBuilder();

        if (content.title != null) {
            builder.append(content.title).append(" ");
        }

        if (content.description != null) {
            builder.append(content.description);
        }

        if (content.topic != null) {
            if(content.topic.indexOf("#")!=0){
                builder.append("#");
            }
            builder.append(content.topic).append("# ");
        }
        // The text is built as in buildTextMessage with the page URL appended, and the same URL is
        // set as the text object's action URL.
        textObject.text = builder.append(content.webpageUrl).toString();
        textObject.actionUrl = content.webpageUrl;
        message.textObject = textObject;

        if (content.imageUrl != null) {
            ImageObject imageObject = new ImageObject();
            // The ImageObject is attached now and filled in later; the message is sent from the
            // Glide callback so that it carries the image bytes, or without them if the load fails.
            message.imageObject = imageObject;

            // the message is sent once the preview image has been loaded
            Glide
                    .with(activity)
                    .asBitmap()
                    .load(content.imageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            imageObject.imageData = ImageUtils.bitmapToBytes(resource, false);
                            api.shareMessage(message, true);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // Without its preview image the message still goes out, text only.
                            message.imageObject = null;
                            api.shareMessage(message, true);
                        }
                    });
        } else {
            // Without a preview URL the message is sent at once, with text only.
            api.shareMessage(message, true);
        }
    }
}
