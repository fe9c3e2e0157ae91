/*
 * Wraps the android.hardware.Camera API for one facing chosen through the Builder, back by
 * default. start finds the first camera of that facing and opens it. It picks the supported
 * preview size nearest the requested one, records that size and the frame rotation, then previews
 * into the given texture using the callback set beforehand. stop detaches the callback and stops
 * the preview but keeps the camera open; release frees it. getPreviewSize returns null and
 * getRotationDegrees 0 until start has run.
 */
package com.elrerix.plugins.liveness.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Opens the camera of one facing with android.hardware.Camera, previews into a SurfaceTexture and
 * hands every preview frame to a callback.
 */
@SuppressWarnings("deprecation")
public class SenseCamera {
    private final Context context;
    private final int facing;
    private final int requestedWidth;
    private final int requestedHeight;
    private Camera camera;
    /**
     * Read only by start, so it must be set before start to take effect.
     */
    private Camera.PreviewCallback previewCallback;
    private Size previewSize;
    private int rotationDegrees;

    private SenseCamera(Builder builder) {
        this.context = builder.context;
        this.facing = builder.facing;
        this.requestedWidth = builder.requestedWidth;
        this.requestedHeight = builder.requestedHeight;
    }

    public void setOnPreviewFrameCallback(Camera.PreviewCallback callback) {
        this.previewCallback = callback;
    }

    /**
     * Opens the camera, takes the supported preview size nearest the requested one and starts the
     * preview into texture.
     */
    public void start(SurfaceTexture texture) throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = 0;
        // The loop leaves cameraId equal to the camera count when no camera has the wanted facing,
        // which the next check turns into an IOException.
        for (; cameraId < Camera.getNumberOfCameras(); cameraId++) {
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == facing) {
                break;
            }
        }
        if (cameraId == Camera.getNumberOfCameras()) {
            throw new IOException("No camera of facing " + facing);
        }
        camera = Camera.open(cameraId);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size nearest = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Strict less-than keeps the earlier size on ties. For a request of 640x480, 640x480
            // scores 0 and 1280x720 scores 640 + 240 = 880, so 640x480 wins.
            if (nearest == null || distance(size) < distance(nearest)) {
                nearest = size;
            }
        }
        parameters.setPreviewSize(nearest.width, nearest.height);
        camera.setParameters(parameters);
        previewSize = new Size(nearest.width, nearest.height);
        // info still holds the CameraInfo of the camera the loop stopped on.
        rotationDegrees = rotationDegrees(info);

        camera.setPreviewTexture(texture);
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
    }

    /** The clockwise rotation that turns a frame upright on the display as it is now turned. */
    private int rotationDegrees(Camera.CameraInfo info) {
        int displayRotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees;
        switch (displayRotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        // Front cameras add the display rotation, back cameras subtract it, and adding 360 keeps
        // the result non-negative. A front camera at 270 on a display at ROTATION_90 gives (270 +
        // 90) % 360 = 0; a back camera at 90 on the same display gives (90 - 90 + 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    public void stop() {
        if (camera != null) {
            // The callback is removed before the preview stops, so no frame is delivered once stop
            // has begun.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void release() {
        if (camera != null) {
            camera.release();
            // Cleared so that later stop and release calls do nothing.
            camera = null;
        }
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getCameraFacing() {
        return facing;
    }

    public static class Builder {
        private final Context context;
        private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        /**
         * Both default to 0, so without setRequestedPreviewSize the size with the smallest width
         * plus height is picked.
         */
        private int requestedWidth;
        private int requestedHeight;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.requestedWidth = width;
            this.requestedHeight = height;
            return this;
        }

        public SenseCamera build() {
            return new SenseCamera(this);
        }
    }
}
