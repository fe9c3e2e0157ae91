// Stand-in for the SenseTime interactive liveness SDK, which no registry serves. Its
// face-detection engine is not rebuilt: init checks the licence and always refuses it through
// onFailure, and never calls onInitialized. With no engine running, the other calls keep what they
// are given and do nothing more.
package com.sensetime.senseid.sdk.liveness.interactive;

import android.content.Context;
import android.graphics.Rect;

import com.sensetime.senseid.sdk.liveness.interactive.common.type.PixelFormat;
import com.sensetime.senseid.sdk.liveness.interactive.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.interactive.common.type.Size;
import com.sensetime.senseid.sdk.liveness.interactive.type.BoundInfo;

import java.io.File;

public final class InteractiveLivenessApi {
    private static int[] motions;
    private static int difficulty;
    private static int detectTimeout;
    private static float farRate;
    private static float closeRate;
    private static float threshold;

    private InteractiveLivenessApi() {
    }

    public static void init(Context context, String apiKey, String apiSecret, String licenseFilePath,
                            String detectionModelPath, String alignmentModelPath, String qualityModelPath,
                            String frameSelectorModelPath, OnLivenessListener listener) {
        if (licenseFilePath == null || !new File(licenseFilePath).isFile()) {
            listener.onFailure(ResultCode.STID_E_LICENSE_FILE_NOT_FOUND, 0, 0, "licence file not found", null, null);
        } else {
            listener.onFailure(ResultCode.STID_E_LICENSE_INVALID, 0, 0, "licence refused", null, null);
        }
    }

    public static void start(int[] motions, int difficulty) {
        InteractiveLivenessApi.motions = motions;
        InteractiveLivenessApi.difficulty = difficulty;
    }

    /** Without an engine the frame is dropped. */
    public static void inputData(byte[] image, PixelFormat format, Size size, Rect bounds, boolean isFrontCamera,
                                 int rotation, BoundInfo boundInfo) {
    }

    public static void stop() {
    }

    public static void setDetectTimeout(int millisecond) {
        detectTimeout = millisecond;
    }

    public static void setFaceDistanceRate(float farRate, float closeRate) {
        InteractiveLivenessApi.farRate = farRate;
        InteractiveLivenessApi.closeRate = closeRate;
    }

    public static void setThreshold(float threshold) {
        InteractiveLivenessApi.threshold = threshold;
    }

    /** No engine runs, so there is nothing to free. */
    public static void release() {
    }
}
