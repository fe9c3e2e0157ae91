/*
 * Copies a file into a folder named after the album under the public DCIM directory on a
 * background thread, then hands the outcome to a listener on the main thread. doInBackground
 * checks its inputs, creates the folder, copies the bytes unless a file of that name is already
 * there, and asks the media scanner to index the result. Any exception is caught and turned into a
 * failed Result, and onPostExecute passes that Result on unless the task was cancelled.
 */
package com.elrerix.plugins.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

class SaveAlbumTask extends AsyncTask<Void, Void, SaveAlbumTask.Result> {

    /**
     * Read only when broadcasting, so a null context skips the media-scanner request but still
     * reports success.
     */
    private final AtomicReference<Context> context = new AtomicReference<>();
    private String albumName;
    private String filePath;
    private OnResultListener onResultListener;


    public SaveAlbumTask(Context context, String albumName, String filePath, OnResultListener onResultListener) {
        this.context.set(context);
        this.albumName = albumName;
        this.filePath = filePath;
        this.onResultListener = onResultListener;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // A cancelled task never calls the listener, so a caller that cancels gets no Result at
        // all.
        if (isCancelled()) {
            return;
        }
        if (result != null) {
            onResultListener.onResult(result);
        }
    }

    @Override
    protected Result doInBackground(Void... voids) {
        // Both argument checks throw inside this try, so a null albumName or filePath ends as a
        // failed Result carrying the IllegalArgumentException.
        try {
            if (albumName == null) {
                throw new IllegalArgumentException("albumName is not null");
            }
            if (filePath == null) {
                throw new IllegalArgumentException("filePath is not null");
            }

            File rootFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), this.albumName);
            if (!rootFile.exists()) {
                rootFile.mkdirs(); //Creates parent folders if required
            }

            // The name is the last path segment, e.g. "/sdcard/tmp/a.jpg" gives "a.jpg"; the same
            // string is later opened directly with FileInputStream, so it must be a plain file
            // path.
            String[] fileSplits = Uri.parse(filePath).getPath().split("/");
            String fileName = fileSplits[fileSplits.length - 1];
            File realFile = new File(rootFile, fileName);

            // An existing file of the same name is left untouched and its path is still returned
            // as a success.
            // The source is opened before the copy is created, and a failed copy is deleted, so no
            // empty or partial file is left to be reported later.
            if (!realFile.exists()) {
                FileInputStream input = new FileInputStream(filePath);
                OutputStream output = null;
                try {
                    realFile.createNewFile();
                    output = new FileOutputStream(realFile);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = input.read(buf)) != -1) {
                        output.write(buf, 0, len);
                    }
                    output.flush();
                } catch (IOException e) {
                    realFile.delete();
                    throw e;
                } finally {
                    // output stays null when createNewFile or the FileOutputStream constructor
                    // throws, so only a stream that was opened gets closed.
                    if (output != null) {
                        output.close();
                    }
                    input.close();
                }
            }
            String path = realFile.getAbsolutePath();

            //file in album refresh
            if (context.get() != null) {
                context.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(realFile)));
            }

            return new Result(path);
        } catch (Exception e) {
            return new Result(e);
        }
    }

    interface OnResultListener {
        void onResult(Result result);
    }

    /**
     * success tells which field holds the outcome: albumPath is the absolute path of the copy on
     * success, error is the caught exception on failure, and the other field stays null.
     */
    static final class Result {
        boolean success;
        String albumPath;
        Exception error;

        public Result(Exception e) {
            this.success = false;
            error = e;
        }

        public Result(String path) {
            this.success = true;
            this.albumPath = path;
        }
    }
}
