/*
 * Turns a share request into a generic Android ACTION_SEND intent for its content type and opens
 * it in the system chooser through the held activity. share picks one of four private builders:
 * text and web pages travel as plain text, while images and videos travel as a stream URI with a
 * wildcard MIME type. The channel reports itself available everywhere, and its only state is the
 * activity, which supplies the chooser title and launches the intent.
 */
package com.elrerix.b.c.system;

import android.app.Activity;
import android.content.Intent;

import com.elrerix.social.share.Platform;
import com.elrerix.social.share.ShareChannel;
import com.elrerix.social.share.ShareContext;
import com.xgd.quyan.R;

public class SystemShareChannel extends ShareChannel {
    private final Activity activity;

    public SystemShareChannel(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Platform getPlatform() {
        return Platform.System;
    }

    @Override
    public boolean isAvailable(ShareContext context) {
        // Reports available in every context without reading the ShareContext.
        return true;
    }

    @Override
    public void share(ShareContent content) {
        // With no default branch, a content type that has no case here returns without sharing
        // anything.
        switch (content.type) {
            case Text:
                shareText(content);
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
        }
    }

    private void shareText(ShareContent content) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Title, description and topic are joined with the topic wrapped in hashes, so title A,
        // description B and topic t give "A B#t#".
        shareIntent.putExtra(Intent.EXTRA_TEXT, content.title+" "+content.description+"#"+content.topic+"#");
        // The chooser wraps the send intent, so the flag and launch below apply to the chooser
        // rather than to the inner intent.
        shareIntent = Intent.createChooser(shareIntent, activity.getString(R.string.share_to));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(shareIntent);
    }

    private void shareImage(ShareContent content) {
        Intent shareIntent = new Intent();
        shareIntent.putExtra(Intent.EXTRA_STREAM, content.imageUri);
        shareIntent.setAction(Intent.ACTION_SEND);
        // The image is sent only as the EXTRA_STREAM URI, and no text travels with it.
        shareIntent.setType("image/*");
        shareIntent = Intent.createChooser(shareIntent, activity.getString(R.string.share_to));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(shareIntent);
    }

    private void shareVideo(ShareContent content) {
        Intent shareIntent = new Intent();
        shareIntent.putExtra(Intent.EXTRA_STREAM, content.videoUri);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent = Intent.createChooser(shareIntent, activity.getString(R.string.share_to));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(shareIntent);
    }

    private void shareWebPage(ShareContent content) {
        // Uses the same layout as plain text, then adds a space and the page URL after the closing
        // hash.
        String textShareContent = content.title + " " + content.description + "#" + content.topic + "# "+ content.webpageUrl;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, textShareContent);
        shareIntent = Intent.createChooser(shareIntent, activity.getString(R.string.share_to));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(shareIntent);
    }
}
