/*
 * Makes sure the camera permission is held before the camera is used, and the microphone's too
 * when enableAudio is set. When everything is already granted, the callback runs at once with
 * nulls. Otherwise a one-shot listener is added to the registry first and only then is the
 * activity asked, so the result cannot arrive before someone listens. The listener turns the grant
 * results into an error code and description, or nulls. checkSelfPermission and requestPermissions
 * on Activity need API 23.
 */
package com.elrerix.plugins.liveness.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Asks the activity for the camera permission (and the microphone's when audio is enabled) and
 * reports the outcome to a callback.
 */
public final class CameraPermissions {
    /**
     * Tags this class's requests; results with any other code are left to other listeners.
     */
    private static final int CAMERA_REQUEST_ID = 9796;

    public interface PermissionsRegistry {
        void addListener(PluginRegistry.RequestPermissionsResultListener handler);
    }

    public interface ResultCallback {
        /** errorCode and errorDescription are null when the permissions are granted. */
        void onResult(String errorCode, String errorDescription);
    }

    /**
     * Each call that has to ask adds a new listener, and each listener answers only the first
     * matching result it sees.
     */
    public void requestPermissions(Activity activity, PermissionsRegistry permissionsRegistry, boolean enableAudio, ResultCallback callback) {
        if (isGranted(activity, Manifest.permission.CAMERA) && (!enableAudio || isGranted(activity, Manifest.permission.RECORD_AUDIO))) {
            callback.onResult(null, null);
            return;
        }
        permissionsRegistry.addListener(new CameraRequestPermissionsListener(callback));
        activity.requestPermissions(
                enableAudio
                        ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
                        : new String[]{Manifest.permission.CAMERA},
                CAMERA_REQUEST_ID);
    }

    private static boolean isGranted(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Answers its own request once; later results go to the listeners of later requests. */
    private static final class CameraRequestPermissionsListener implements PluginRegistry.RequestPermissionsResultListener {
        private final ResultCallback callback;
        /**
         * Set on the first result with this request code. A later result with the same code then
         * passes on to the listener of the later request instead of calling this callback again.
         */
        private boolean alreadyCalled = false;

        CameraRequestPermissionsListener(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (alreadyCalled || requestCode != CAMERA_REQUEST_ID) {
                return false;
            }
            alreadyCalled = true;
            String denied = null;
            // Stops at the first refusal, so denied names that permission. For CAMERA and
            // RECORD_AUDIO answered GRANTED, DENIED, denied is RECORD_AUDIO and the callback gets
            // AudioAccessDenied.
            for (int i = 0; i < grantResults.length && denied == null; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied = permissions[i];
                }
            }
            // An interrupted request comes back with no results, and counts as denied.
            if (grantResults.length == 0 || Manifest.permission.CAMERA.equals(denied)) {
                callback.onResult("CameraAccessDenied", "Camera access permission was denied.");
            } else if (denied != null) {
                callback.onResult("AudioAccessDenied", "Audio access permission was denied.");
            } else {
                callback.onResult(null, null);
            }
            // True tells the registry this result was handled.
            return true;
        }
    }
}
