/*
 * Publishes to Qzone by reusing the QQ channel's dispatch, listener and install check while
 * replacing its image, web-page and video builders. Images and video go through publishToQzone,
 * and web pages go through shareToQzone, each with the inherited listener. Local URIs are resolved
 * to file paths. For video on Android Q and later, copyUriToCache first copies the content into
 * the app's external files directory, and the SDK receives that copy's path.
 */
package com.elrerix.b.c.tencent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.elrerix.social.share.Platform;
import com.elrerix.utils.FileUtils;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class QzoneShareChannel extends QQShareChannel {
    public QzoneShareChannel(Activity activity, Tencent tencentApi) {
        super(activity, tencentApi);
    }

    @Override
    public Platform getPlatform() {
        return Platform.Qzone;
    }

    @Override
    protected void shareImage(ShareContent content) {
        // Only a local image URI is accepted; a null one throws before any request is sent.
        if(content.imageUri == null) {
            throw new IllegalArgumentException("support for local image sharing only");
        }

        Bundle params = new Bundle();
        params.putInt("req_type", 3);
        params.putString("summary", content.topic);
        params.putString("title", content.title);
        params.putString("share_qq_ext_str", content.description);
        // The SDK takes a list of image paths, and exactly one path is added here.
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(FileUtils.getPathFromUri(activity, content.imageUri));
        params.putStringArrayList("imageUrl", imageUrls);
        tencentApi.publishToQzone(activity, params, listener);
    }

    @Override
    protected void shareWebPage(ShareContent content) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", content.title);
        params.putString("summary", content.description);

        if (content.webpageUrl != null) {
            params.putString("targetUrl", content.webpageUrl);
        }

        // The preview image is a remote URL wrapped in a one-item list, and the key is omitted
        // when there is no URL.
        if (content.imageUrl != null) {
            ArrayList<String> imageUrls = new ArrayList<>();
            imageUrls.add(content.imageUrl);
            params.putStringArrayList("imageUrl", imageUrls);
        }
        params.putString("summary", content.topic);
        tencentApi.shareToQzone(activity, params, listener);
    }

    // Copies the content behind the uri into the app's external files dir and returns the copy's path
    @TargetApi(Build.VERSION_CODES.Q)
    private String copyUriToCache(Uri uri, String displayName) {
        // result stays null on every failure path, and the finally block checks that before
        // deleting the file.
        String result = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        File file = null;
        try {
            inputStream = activity.getContentResolver().openInputStream(uri);
            // The copy goes into share/tmp under the app's external files directory, named by
            // displayName alone, so two sources with the same name map to the same file.
            file = new File(activity.getExternalFilesDir("share"), "/tmp/" + displayName);
            // An existing file is returned as is without comparing contents; result is set first
            // so the finally block keeps that file and still closes the input stream already
            // opened above.
            if (file.exists()) {
                result = file.getAbsolutePath();
                return result;
            }
            if (!file.getParentFile().exists()) {
                // Failing to create the directories or the file is only logged; if the file cannot
                // be opened, the FileOutputStream below throws FileNotFoundException, which the
                // first catch block handles.
                if (!file.getParentFile().mkdirs()) {
                    Log.e("QzoneShare", "android Q create dirs fail");
                }
            }
            if (!file.createNewFile()) {
                Log.e("QzoneShare", "android q create new file fail");
            }
            fileOutputStream = new FileOutputStream(file);
            // openInputStream can return null; the file then stays empty, result stays null and
            // the finally block deletes the empty file.
            if (inputStream != null) {
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, length);
                }
                result = file.getAbsolutePath();
            } else {
                Log.e("QzoneShare", "getInputStream from uri is null");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("QzoneShare", "getInputStream from uri FileNotFoundException : " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("QzoneShare", "getInputStream from uri IOException : " + e.getMessage());
        } finally {
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("QzoneShare", "fileOutputStream close exception : " + e.getMessage());
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("QzoneShare", "inputStream close exception : " + e.getMessage());
                }
            }
            // A copy that did not finish is deleted, so a later share does not return it as is.
            if (result == null && file != null) {
                file.delete();
            }
        }
        return result;
    }

    @Override
    protected void shareVideo(ShareContent content) {
        if (content.videoUri == null) {
            throw new IllegalArgumentException("support for local video sharing only");
        }

        Bundle params = new Bundle();
        params.putInt("req_type", 4);
        String localVideoPath = FileUtils.getPathFromUri(activity, content.videoUri);
        // The display name is the text after the last slash, so a path ending in /DCIM/a.mp4 gives
        // a.mp4, which becomes the copy's file name.
        String displayName = localVideoPath.substring(localVideoPath.lastIndexOf('/') + 1);

        // Before Android Q the resolved path is passed straight through; from Q on the copy's path
        // is used instead, and a failed copy leaves the path null.
        localVideoPath = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? localVideoPath : copyUriToCache(content.videoUri, displayName);

        params.putString("videoPath", localVideoPath);
        tencentApi.publishToQzone(activity, params, listener);
    }
}
